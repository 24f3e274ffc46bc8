package com.zoho.platformai.common.util;

import com.zoho.platformai.ai.auth.Authorization;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null and emptiness checks and lenient JSON parsing used across the providers.
 */
public class CommonUtil {

    public static boolean isValidString(String str) {
        return str != null && !str.trim().isEmpty();
    }

    public static boolean isValidArrayList(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isValidJSONArray(JSONArray array) {
        return array != null && !array.isEmpty();
    }

    /**
     * True for a token that is present and not blank.
     */
    public static boolean isValid(Authorization authorization) {
        return authorization != null && isValidString(authorization.getAuthToken());
    }

    /**
     * True for a non-null value; a string, collection or JSON value must also be non-empty.
     */
    public static boolean isValid(Object value) {
        if (value instanceof String) {
            return isValidString((String) value);
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof JSONArray) {
            return !((JSONArray) value).isEmpty();
        }
        if (value instanceof JSONObject) {
            return !((JSONObject) value).isEmpty();
        }
        return value != null;
    }

    /**
     * The text as a JSON array, or null when it is not one.
     */
    public static JSONArray getJSONArray(String text) {
        try {
            return text == null ? null : new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The text as a JSON object, or an empty object when it is not one.
     */
    public static JSONObject getJSONObject(String text) {
        try {
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void putIfNotNull(JSONObject jsonObject, String key, Object value) {
        if (value != null) {
            jsonObject.put(key, value);
        }
    }
}
