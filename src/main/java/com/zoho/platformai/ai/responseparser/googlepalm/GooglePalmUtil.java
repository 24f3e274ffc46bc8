/*
 * Checks a raw response map before parsing and throws AIAPIException in four cases. These are a
 * missing body (code 110001), a body that will not parse (110002), any "error" member, or a
 * non-200 status. The status comes from "responseCode" and defaults to 500 when absent.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePalmUtil {
	
	private static final Logger LOGGER = Logger.getLogger(GooglePalmUtil.class.getName());

	public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {

		int errorCode = responseMap.containsKey("responseCode") ? (Integer) responseMap.get("responseCode") : 500;
		Object response = responseMap.get("response");

		if (!responseMap.containsKey("response")) {
			String errorMessage = "No response from GooglePalm. Please try again after some time";
			AIAPIException apiEx = new AIAPIException(errorCode,
					new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(110001);
			throw apiEx;
		}

		String responseStr = String.valueOf(response);
		JSONObject responseObj = null;

		try {
			// An array body is checked only through its first element. Any other body has to parse
			// as a JSON object.
			JSONArray responseArr = CommonUtil.getJSONArray(responseStr);
			if(CommonUtil.isValidJSONArray(responseArr)) {
				responseObj = responseArr.getJSONObject(0);
			}
			else {
				responseObj = new JSONObject(responseStr);
			}
		} catch (JSONException ex) {
			String errorMessage = "Not a valid response from GoogleAI.";
			String logMessage = "Error Response From GoogleAI :: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			AIAPIException apiEx = new AIAPIException(errorCode,
					new JSONObject().put("message", errorMessage).put("type", "requests"));
			apiEx.setCode(110002);
			throw apiEx;
		}

		// Any "error" key triggers this, including a null value or an empty object. A null error
		// fails to parse again, so the raw null becomes the details.
		if (responseObj.has("error")) {
			String logMessage = "Error Response From GoogleAI :: {0}";
			LOGGER.log(Level.SEVERE, logMessage, responseStr);
			JSONObject errorObj = null;
			AIAPIException apiEx;
			if (responseObj.optJSONObject("error") != null) {
				errorObj = responseObj.optJSONObject("error");
				apiEx = new AIAPIException(errorCode, errorObj);
			} else {
				// A text error is parsed again in case it holds a serialized object, and plain
				// text is passed through unchanged.
				try {
					errorObj = new JSONObject(String.valueOf(responseObj.get("error")));
					apiEx = new AIAPIException(errorCode, errorObj);
				} catch (JSONException ex) {
					apiEx = new AIAPIException(errorCode, responseObj.get("error"));
				}
			}
			throw apiEx;
		}

		// If the body has "message", the exception carries just that text, with the status set
		// separately; otherwise the whole body is the details.
		if (errorCode != 200) {
			AIAPIException apiEx = new AIAPIException(errorCode, responseObj);
			if (responseObj.has("message")) {
				apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
				apiEx.setApiStatusCode(errorCode);
			}
			throw apiEx;
		}
	}
}
