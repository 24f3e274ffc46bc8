/*
 * Talks to a remote community server for the signed-in product user by sending JSON parameter
 * objects through CSURLConnection, each with a "requestURL" built from a CommunityUtil API path.
 * checkUser reads two cookies, signs the user out when the client cookie no longer matches the
 * current session ID, and otherwise asks the server about the stored community ID. The login flow
 * runs initializeLoginTxn, sendLoginOTP and verifyLoginOTP, or invalidateLoginTxn to cancel, and
 * the later calls need params carrying data.id. A successful verifyLoginOTP stores the returned
 * sid in cookies that checkUser later reads. Failures come back as "no" 1 instead of being thrown.
 */
package com.zoho.za.communityclient;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserClientHandler {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(UserClientHandler.class.getName());

	/**
	 * Always returns an object of the form {"user": ...}. Only the branch with both cookies
	 * present and matching reaches the server.
	 */
	public static JSONObject checkUser(Cookie cookies[],String currentSessionID,HttpServletResponse response){

		JSONObject responseSent  = new JSONObject();
		try {

			Cookie adCommunityIDCookie = CommunityUtil.getCookie(cookies,CommunityUtil.getCommunityClientCookieName());
			Cookie communityIDCookie = CommunityUtil.getCookie(cookies,CommunityUtil.getCommunityCookieName());
			// With either cookie absent, no server call is made and the user is reported with "no"
			// 0 and only the local login name.
			if(adCommunityIDCookie == null || communityIDCookie == null){
				responseSent.put("user", new JSONObject().put("no", 0).put("name", AuthUtil.getUserCredential().getLoginName()));
			}
			else{
				// verifyLoginOTP sets the cookies from the session ID at login time, so a
				// different value means the cookies belong to an earlier session. That community
				// session is signed out, and the check is retried with a null cookie array rather
				// than the stale cookies.
				if(!adCommunityIDCookie.getValue().equals(currentSessionID)){
					signOutFromCommunity(communityIDCookie.getValue(),response);
					return checkUser(null,currentSessionID,response);
				}
				JSONObject params = new JSONObject();
				String requestURL = CommunityUtil.getApiPath("server.check_user");
				params.put("requestURL", requestURL);
				String communityID = communityIDCookie.getValue();
				params.put("communityID", communityID);

				String fromCheckInCommunityServer = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
				JSONObject returnObj = new JSONObject(fromCheckInCommunityServer);
				// A "no" of 1 means the server rejected the check. On "Invalid Session" the
				// cookies are cleared, so the next check takes the missing-cookie branch. The
				// local login name is added so the caller still has a name to show.
				if(returnObj.getInt("no") == 1){
					if(returnObj.has("error") && returnObj.getString("error").equals("Invalid Session"))
					{
						CommunityUtil.removeCookies(response);
					}
					LOGGER.log(java.util.logging.Level.FINE,"CheckUser error in checking for user:"+returnObj.optString("error"));
					returnObj.put("name",AuthUtil.getUserCredential().getLoginName());
				}
				else{
					// getString throws when EMAIL is absent, which lands in the catch and turns a
					// successful reply into "server offline".
					LOGGER.log(java.util.logging.Level.FINE,"CheckUser details:"+returnObj.getString("EMAIL"));
					CommunityClientHandler.updateSystemDetails(communityID);
				}
				LOGGER.log(java.util.logging.Level.FINE,"CheckUser response: "+fromCheckInCommunityServer+System.getProperty("line.separator"));
				responseSent.put("user",returnObj);	
			}
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE,"CheckUser Exception checking for user:"+e.toString());
			JSONObject errorJson = new JSONObject();
			errorJson.put("no", 1);
			errorJson.put("error", "server offline");
			responseSent.put("user",errorJson);	
		}
		LOGGER.log(java.util.logging.Level.FINE,"CheckUser After sending obj:"+responseSent);
		return responseSent;		
	}

	/**
	 * Cookies are removed only when the server answers "no" 0, so a failed sign-out leaves them in
	 * place. The raw reply text is passed back under "data".
	 */
	public static JSONObject signOutFromCommunity(String communityID,HttpServletResponse response){
		JSONObject signoutResponse = new JSONObject();
		try{
			LOGGER.log(java.util.logging.Level.FINE," Commmunity Server Signout  "+System.getProperty("line.separator"));
			JSONObject params = new JSONObject();
			String requestURL = CommunityUtil.getApiPath("server.signout");
			params.put("requestURL", requestURL);
			params.put("communityID", communityID);
			String fromCheckInServer = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST", params);
			JSONObject responseReceived = new JSONObject(fromCheckInServer);
			if(responseReceived.getInt("no")==0){
				signoutResponse.put("data", fromCheckInServer);
				signoutResponse.put("no", 0);
				CommunityUtil.removeCookies(response);
			}
			else{
				signoutResponse.put("no", 1);
			}
		}
		catch(Exception e){
			LOGGER.log(java.util.logging.Level.WARNING,"Exception in serverSignout:"+e.toString());
			signoutResponse.put("no", 1);
		}
		return signoutResponse;
	}
	
	/**
	 * Adds "requestURL" to the caller's own params object, then returns the server reply exactly
	 * as parsed.
	 */
	public static JSONObject initializeLoginTxn(JSONObject params){
		JSONObject response = new JSONObject();
		try {
			String url = CommunityUtil.getApiPath("server.login");
			params.put("requestURL", url);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST", params);
			response = new JSONObject(result);
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE,"Exception while initializing login transaction : ", e);
			response.put("no", 1);
		}
		return response;
	}
	
	/**
	 * The transaction id is appended as a path segment: data.id "42" gives the login path plus
	 * "/42". An empty reply yields an empty object, not "no" 1.
	 */
	public static JSONObject invalidateLoginTxn(JSONObject params){
		JSONObject response = new JSONObject();
		try{
			String url = CommunityUtil.getApiPath("server.login") +"/"+ params.getJSONObject("data").getString("id");
			params.put("requestURL", url);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"DELETE", params);
			response = !StringUtil.isNullorEmpty(result) ? new JSONObject(result) : response;
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE,"Exception while invalidating login transaction : ", e);
			response.put("no", 1);
		}
		return response;
	}
	
	/**
	 * Uses the same URL as invalidateLoginTxn but sends a POST with IS_PATCH_CALL set for
	 * CSURLConnection to act on.
	 */
	public static JSONObject sendLoginOTP(JSONObject params){
		JSONObject response = new JSONObject();
		try{
			String url = CommunityUtil.getApiPath("server.login") +"/"+ params.getJSONObject("data").getString("id");
			params.put("requestURL", url);
			params.put("IS_PATCH_CALL", true);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST", params);
			response = new JSONObject(result);
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE,"Exception while sending login OTP : ", e);
			response.put("no", 1);
		}
		return response;
	}
	
	/**
	 * Sends the same request as sendLoginOTP, then looks for data.attributes.post_params.sid in
	 * the reply. If any of those nested objects is missing, the chain throws; the catch then adds
	 * "no" 1 to the reply already parsed.
	 */
	public static JSONObject verifyLoginOTP(HttpServletRequest request, HttpServletResponse servletResponse, JSONObject params){
		JSONObject response = new JSONObject();
		try{
			String url = CommunityUtil.getApiPath("server.login") +"/"+ params.getJSONObject("data").getString("id");
			params.put("requestURL", url);
			params.put("IS_PATCH_CALL", true);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST", params);
			response = new JSONObject(result);
			if(!response.has("errors") && response.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").has("sid")){
				String communityIDValue = response.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").getString("sid");
				// Binds the community cookies to the current session ID, which is what checkUser
				// compares against on later calls.
				CommunityUtil.setCommunityCookies(servletResponse,request.getSession().getId(),communityIDValue);
				request.getSession().setAttribute("communityID", communityIDValue);
			}
		} catch (Exception e) {
			LOGGER.log(java.util.logging.Level.SEVERE,"Exception while verifying login OTP : ", e);
			response.put("no", 1);
		}
		return response;
	}
	
}
