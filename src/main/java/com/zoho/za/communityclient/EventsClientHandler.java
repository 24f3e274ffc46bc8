/*
 * Fetches event promotion data from the community server. The caller's key is first mapped through
 * CommunityUtil.getIntegratedProductsKey. The raw reply goes under "promotion", with "error" 0 on
 * success and 1 on failure.
 */
package com.zoho.za.communityclient;

import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventsClientHandler {

	private static final Logger LOGGER =Logger.getLogger(EventsClientHandler.class.getName()); 	

	/**
	 * Get promotion data
	 * @param key
	 * @return JSONObject
	 */
	public static JSONObject getPromotionData(String key) {
		JSONObject responseJson = new JSONObject();
		String result ="";
		try {
			LOGGER.log(Level.FINE, " Going to get promotion data for " + key);
			JSONObject params = new JSONObject();
			// key is reassigned before the request, so the catch logs the mapped key once mapping
			// has succeeded.
			key = CommunityUtil.getIntegratedProductsKey(key);
			params.put("requestURL", "/api/events");
			params.put("key", key);
			result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),params);
			// Stored as the unparsed reply string, unlike the other server calls, which parse
			// JSON.
			responseJson.put("promotion", result);
			responseJson.put("error", 0);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception while getting promotion data for {0} :: {1}",new Object[] {key,e});
			responseJson.put("error", 1);
		}

		return responseJson;
	}
}
