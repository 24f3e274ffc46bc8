/*
 * The OpenAI and Ollama parsers call checkError before reading anything. It returns normally only
 * when the answer is present, parses as a JSON object, has no non-null "error" and came with
 * status 200. The checks run in that order, so the first failing one decides the exception.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIAPIException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Throws an AIAPIException, with the HTTP status, for a missing or unreadable answer, an answer
 * carrying "error" (an object, as OpenAI sends, or a string, as Ollama sends), or a status other
 * than 200.
 */
public class OpenAIErrorUtil {

    private static final Logger LOGGER = Logger.getLogger(OpenAIErrorUtil.class.getName());

    public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {
        // With no responseCode the status is taken as 500, so such an answer can never pass the
        // final 200 check.
        int errorCode = responseMap.containsKey("responseCode") ? (Integer) responseMap.get("responseCode") : 500;
        if (!responseMap.containsKey("response")) {
            // Code 110001 marks a missing answer; the status still comes from responseCode when it
            // is set.
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", "No response from the AI server. Please try again after some time").put("type", "requests"));
            apiEx.setCode(110001);
            throw apiEx;
        }
        String responseStr = String.valueOf(responseMap.get("response"));
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(responseStr);
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Error Response From the AI server :: {0}", responseStr);
            // Code 110002 marks a body that is not a JSON object, such as an HTML error page.
            AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message", "Not a valid response from the AI server.").put("type", "requests"));
            apiEx.setCode(110002);
            throw apiEx;
        }
        // A JSON null error counts as no error; any other value, object or string, is passed on as
        // sent, even with status 200.
        if (responseObj.has("error") && !responseObj.isNull("error")) {
            LOGGER.log(Level.SEVERE, "Error Response From the AI server :: {0}", responseStr);
            throw new AIAPIException(errorCode, responseObj.get("error"));
        }
        if (errorCode != 200) {
            // A valid body without "error" but with a status such as 429 throws with the whole
            // body.
            throw new AIAPIException(errorCode, responseObj);
        }
    }
}
