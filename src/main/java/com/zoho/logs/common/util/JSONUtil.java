/*
 * Emptiness checks for JSONObject in which null counts as empty.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONObject;

public class JSONUtil {

    private JSONUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static boolean isEmpty(JSONObject json) {
        // Because null is empty, isNotEmpty is true only for a non-null object with content.
        return json == null || json.isEmpty();
    }

    public static boolean isNotEmpty(JSONObject json) {
        return !isEmpty(json);
    }
}
