/*
 * Gathers startup data for the client and relays requests to the community server. getInitData
 * builds a JSON object from the session's resource bundle, CommunityUtil's paths and the stored
 * product key. The other methods put the endpoint path under "requestURL" in a parameter
 * JSONObject, send it through CSURLConnection to CommunityUtil's API URL and parse the reply as
 * JSON. The logger is the only shared state. Failures are caught and show up as an "error" or "no"
 * flag, an empty object or a log entry.
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;
import com.zoho.za.communityclient.util.SystemUtil;

import java.security.Principal;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CommunityClientHandler {
	private static final Logger LOGGER =Logger.getLogger(CommunityClientHandler.class.getName()); 	
	
	/**
	 * Util will provide all the common initial process while starting community.
	 * 
	 * @param HttpServletRequest request
	 * @return JSONObject
	 * */
	public static JSONObject getInitData(HttpServletRequest request) {
		JSONObject responseJson = new JSONObject();
		try {
			ResourceBundle rb =(ResourceBundle) request.getSession().getAttribute("communityResourceBundle");
			responseJson = new JSONObject().put("i18n", CommunityUtil.getI18NProps(request));
			responseJson.put("communityPath", CommunityUtil.getCommunityPath());
			String productKey = CommunityHandler.getCommunityPropertyByKey("product_key");
			// A stored "product_key" property wins. Otherwise the product name is lowercased, so a
			// name of "Foo" gives "foo".
			responseJson.put("key", productKey != null ? productKey : ProductClientUtil.getProductName().toLowerCase());
			responseJson.put("USER_LANG", rb.getLocale().getLanguage());
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting init data", e);
			responseJson.put("error", 1);
		}
		return responseJson;
	}
	
	/**
	 * 	Check if the connection to community server has been made successfully not...
	 * 	@param Principal userPrincipal
	 *	@return JSONObject
	 */ 
	public static JSONObject checkNetworkConnection(Principal userPrincipal) {
		
		JSONObject responseJson = new JSONObject();
		// getName runs outside the try, so a null principal throws to the caller instead of giving
		// an offline result.
		responseJson.put("user", userPrincipal.getName());
		
		try {
        	// The reply body is ignored. Getting past this call without an exception is what
        	// counts as online. Any exception, including one while building the URL, gives
        	// "offline-system" with "no" 2.
        	CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl("client.event_details"));
			responseJson.put("result", "online");	
			responseJson.put("no", 1);
			
			LOGGER.log(Level.FINE, "CheckNet Connection to adcommunity is success");
		}
		catch(Exception e) {
			responseJson.put("result", "offline-system");	
			responseJson.put("no", 2);
			
			LOGGER.log(Level.WARNING, "CheckNet  System net connection is off "+e.toString());
		}
		return responseJson;
	}
	
	/**
	 * Update the system details in the community server
	 *	@param String communityID
	 */ 
	public static void updateSystemDetails(String communityID){
		
		// Stays null when there is no license identifier, so no request is sent and the log
		// records null as the response.
		JSONObject responseJson = null;
		try{
			String licenseIdentifier = CommunityUtil.getLicenseID();
			if(!StringUtil.isNullorEmpty(licenseIdentifier)){
				JSONObject params = new JSONObject();
				params.put("LICENSE_IDENTIFIER", licenseIdentifier);
				params.put("communityID", communityID);
				params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
				params.put("method", "addAdditionalProductInformation");
				params.put("ADDITIONAL_INFO", SystemUtil.getSystemDetails());
				// A reply that is not valid JSON makes the constructor on the next line throw, and
				// that failure is only logged.
				String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
				responseJson = new JSONObject(result);
			}
			LOGGER.log(Level.INFO, "License identifier : {0} | Add/Update system details response : {1}", 
					new Object[]{licenseIdentifier, responseJson});
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while updating system details : ", e);
		}
	}

	/**
	 * Get Community Fields details
	 * @return JSONObject
	 */
	public static JSONObject getCommunityFields() {
		
		// Returned empty on any failure, so callers cannot tell a failed call from an empty reply.
		JSONObject responseJson = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put("requestURL", "/api/ui/fields");
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),params);
			responseJson = new JSONObject(result);
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting community field details from community server : ",e);
		}
		return responseJson;
	}
	
	/**
	 * Get products list which user opted as interests.
	 *
	 * @param communityID:id for the community server which stored in client server
	 * @return JSONObject
	 */
	public static JSONObject getUserProducts(String communityID) {
		
		JSONObject responseJson = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			// communityID is the id the client stores for the community server. It tells the
			// server whose product interests to return.
			params.put("communityID", communityID);
			params.put("requestURL", "/api/user/products");
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),params);
			responseJson = new JSONObject(result);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting user products from community server :: ",e);
		}
		return responseJson;
	}
	
}
