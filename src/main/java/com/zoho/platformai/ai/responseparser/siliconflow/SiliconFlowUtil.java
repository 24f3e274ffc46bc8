/*
 * Validates a raw SiliconFlow HTTP result held in a map before any parsing happens. It turns a
 * missing body, a body that is not JSON, a non-empty "error" field or a non-200 status into an
 * AIAPIException. The map is read by key: "responseCode" gives the status and "response" gives the
 * body. The method returns normally when the body is a JSON object with no usable error and status
 * 200. It also returns when the error object itself holds a null "error" key.
 */
package com.zoho.platformai.ai.responseparser.siliconflow;

import com.zoho.platformai.ai.exception.AIAPIException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SiliconFlowUtil {
    
    private static final Logger LOGGER = Logger.getLogger(SiliconFlowUtil.class.getName());
    
    
    /**
	 * Method to check whether response contains error response. 
	 * If it contains error , it will throw corresponding exceptions. 
	 * @param responseMap HashMap
	 * @throws AIAPIException
	 */
	public static void checkError(HashMap<String,Object> responseMap) throws AIAPIException
	{
		// A missing status defaults to 500, so a map without "responseCode" can never pass the
		// non-200 check below. The cast expects the stored value to be an Integer.
		int errorCode = responseMap.containsKey("responseCode") ? (int) responseMap.get("responseCode")  : 500;
		Object response = responseMap.get("response");
		if(!responseMap.containsKey("response"))
		{
			String errorMessage = "No response from SiliconFlow. Please try again after some time";
			// Code 110001 marks that no body was present at all.
			AIAPIException apiEx = new AIAPIException(errorCode,new JSONObject().put("message", errorMessage).put("type","requests"));
            apiEx.setCode(110001);
            throw apiEx;
		}
		String responseStr = String.valueOf(response);
		JSONObject responseObj;
		try
		{
			// String.valueOf lets the body be stored as either text or a JSON object. Text that is
			// not a JSON object, such as a bare array, falls into the catch and gets code 110002.
			responseObj = new JSONObject(responseStr);
		}
		catch (JSONException e)
		{
			String errorMessage = "Not a valid response from SiliconFlow.";
            String logMessage = "Error Response From SiliconFlow:: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            AIAPIException apiEx = new AIAPIException(errorCode,new JSONObject().put("message", errorMessage).put("type","requests"));
            apiEx.setCode(110002);
            throw apiEx;
		}
		// An "error" key counts only when it is non-null and is either a non-object, such as a
		// string, or an object with at least one key. A body like {"error":{}} falls through to
		// the status check.
		if(responseObj.has("error") && !responseObj.isNull("error") && (responseObj.optJSONObject("error") == null || responseObj.getJSONObject("error").keySet().size() != 0))
        {
            String logMessage = "Error Response From SiliconFlow:: {0}";
            LOGGER.log(Level.SEVERE, logMessage, responseStr);
            AIAPIException apiEx;
            if(responseObj.optJSONObject("error") != null)
            {
                JSONObject errorObj = responseObj.optJSONObject("error");
                if(errorObj.has("error") && errorObj.isNull("error"))
                { // to avoid the error block
                    return;
                }
                apiEx = new AIAPIException(errorCode, errorObj);
            }
            else
            {
                try
                {
                    // A non-object error may itself be JSON text; if it parses, that object
                    // becomes the exception detail, and otherwise the raw value is passed as is.
                    JSONObject errorObj = new JSONObject(String.valueOf(responseObj.get("error")));
                    apiEx = new AIAPIException(errorCode, errorObj);
                }
                catch (JSONException e) //custom error that can't parse as json
                {
                    apiEx = new AIAPIException(errorCode, responseObj.get("error")); //NO I18N
                }
            }
            throw apiEx;
        }
		else if(errorCode != 200)
		{
			AIAPIException apiEx = new AIAPIException(errorCode, responseObj);
            // When the body carries "message", the exception built above is replaced by one made
            // from that text alone, and the status is then set separately.
            if(responseObj.has("message"))
            {
                apiEx = new AIAPIException(String.valueOf(responseObj.get("message")));
                apiEx.setApiStatusCode(errorCode);
            }
            throw apiEx;
		}
        
    }
}
