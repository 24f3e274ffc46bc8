/*
 * Checks a raw vendor response map before it is parsed. It reads the HTTP status from
 * "responseCode" and the body from "response", and throws AIAPIException when the body is absent,
 * is not a JSON object, has a non-empty "error" member, or the status is not 200. When none of
 * these holds, the method returns normally and callers can read the body as valid JSON.
 */
package com.zoho.platformai.ai.responseparser.googleai;

import com.zoho.platformai.ai.exception.AIAPIException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAIUtil {
	
	private static final Logger LOGGER = Logger.getLogger(GoogleAIUtil.class.getName());
		
	public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException
	{
		// The value is cast to Integer, and a missing key counts as 500. A map with no status
		// therefore fails the final 200 check even when its body looks fine.
		int errorCode = responseMap.containsKey("responseCode") ? (Integer) responseMap.get("responseCode") : 500;
		Object response = responseMap.get("response");
		
		// This tests whether the key is present, not its value. A "response" key mapped to null
		// gets past here, becomes the text "null", and then fails parsing with code 110002.
		if(!responseMap.containsKey("response")) {
			String errorMessage = "No response from OpenAI. Please try again after some time";
			AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message",errorMessage).put("type","requests"));
			apiEx.setCode(110001);
			throw apiEx ;
		}
		
		String responseStr = String.valueOf(response);		
		JSONObject responseObj = null;
		try {
			responseObj = new JSONObject(responseStr);
		}
		catch(JSONException ex) {
			String errorMessage = "Not a valid response from GoogleAI.";
			String logMessage = "Error Response From GoogleAI:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			AIAPIException apiEx = new AIAPIException(errorCode, new JSONObject().put("message",errorMessage).put("type","requests"));
			apiEx.setCode(110002);
			throw apiEx ;
		}
		
		// Only a present, non-null "error" that is text or an object with at least one key counts as an error. An
		// empty {} falls through to the status check below.
		if(responseObj.has("error") && !responseObj.isNull("error") && (responseObj.optJSONObject("error") == null || responseObj.getJSONObject("error").keySet().size() != 0)) {
			String logMessage = "Error Response From GoogleAI:: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			JSONObject errorObj = null;
			AIAPIException apiEx;
			// An object error becomes the exception details directly. A nested "error" that is
			// null makes the method return without throwing and also skips the status check, so
			// {"error":{"error":null}} passes even with status 500.
			if(responseObj.optJSONObject("error") != null) {
				errorObj = responseObj.optJSONObject("error");
				if(errorObj.has("error") && errorObj.isNull("error")) {
					return;
				}
				apiEx = new AIAPIException(errorCode, errorObj);
			}
			else {
				// A text error is parsed again in case it holds a serialized object. For example,
				// "{\"code\":400}" becomes an object, while plain text such as "quota" fails to
				// parse and the raw value is passed on instead.
				try {
					errorObj = new JSONObject(String.valueOf(responseObj.get("error")));
					apiEx = new AIAPIException(errorCode, errorObj);
				}
				catch(JSONException ex) {
					apiEx = new AIAPIException(errorCode, responseObj.get("error"));
				}
			}			
			throw apiEx ;			
		}
		
		// This is reached only when there is no qualifying error member. If the body has
		// "message", the exception carries just that text, with the status set separately;
		// otherwise the whole body is the details.
		if(errorCode != 200) {
			AIAPIException apiEx = new AIAPIException(errorCode, responseObj);
			if(responseObj.has("message")) {
				apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
				apiEx.setApiStatusCode(errorCode);
			}
			throw apiEx ;
		}
	}
}
