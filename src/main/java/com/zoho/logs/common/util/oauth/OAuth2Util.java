/*
 * Exchanges a refresh token for an OAuth2 access token by POSTing the client id, secret and
 * refresh token as query parameters to the domain's token path. It turns the JSON reply into a
 * pair of the token and its lifetime in milliseconds. Both public getAccessToken overloads go
 * through getAccessToken0, which sends the request through a proxy context when one is given and
 * as a plain request otherwise. A non-success status, an error or unparsable JSON body, or an
 * empty body each become a LogException, and any other exception is wrapped in one.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogException.LogErrorCodes;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.fluent.Request;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class OAuth2Util{

	private static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());
	
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
	/**
	 * Used both as the parameter name for the token and as the grant_type value.
	 */
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String ACCESS_TOKEN_URI = "/oauth/v2/token";
	public static final String GRANT_TYPE = "grant_type";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXPIRES_IN = "expires_in";
	/**
	 * Read before expires_in; expires_in is used only when this key yields zero.
	 */
	private static final String EXPIRES_IN_SEC = "expires_in_sec";
	
	/**
	 * Get the access token for provided service using OAuth2
	 */
	public static Tuple<String, Long> getAccessToken(String clientID, String clientSecret, String refreshToken, String domain) throws Exception {
		// A null context makes getAccessToken0 send a plain request rather than going through a
		// proxy.
		return getAccessToken(clientID, clientSecret, refreshToken, domain, null);
	}
	public static Tuple<String, Long> getAccessToken(String clientID, String clientSecret, String refreshToken, String domain, HttpClientContext proxyContext) throws Exception {
		
		return getAccessToken0(clientID, clientSecret, refreshToken, domain, proxyContext);
	}

	private static Tuple<String, Long> getAccessToken0(String clientID, String clientSecret, String refreshToken, String domain, HttpClientContext proxyContext) throws Exception {
		try {
			URIBuilder builder = getDomainSpecificBuilderInstance(clientID, clientSecret, refreshToken, domain);
			HttpResponse returnResponse = null;
			if (proxyContext != null) {
				HttpPost request = new HttpPost(builder.toString());
				returnResponse = ConnectionUtil.execute(request, proxyContext);
			}
			else {
				Request post = Request.Post(builder.toString());
				returnResponse = ConnectionUtil.execute(post);
			}
			// A failed HTTP status is reported with the raw body and never reaches JSON parsing.
			if (!ConnectionUtil.isSuccess(returnResponse)) {
				String exceptionMessage = "Access token generation failure due to Error thrown from IAM. The received error message from IAM is : "+ConnectionUtil.getResponseAsString(returnResponse) +". Please try after some time.";
				LOGGER.log(Level.SEVERE, exceptionMessage);
				throw new LogException(LogErrorCodes.ERROR, exceptionMessage);
			}
			// Stays null when the body itself fails to parse, so the catch and finally can tell
			// that case from a reply that parsed but lacked the token.
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(ConnectionUtil.getResponseAsString(returnResponse));
				return getAccessTokenTuple(jsonResponse);
			} catch (JSONException e) {
				// Reached when getAccessTokenTuple finds no access_token (for example, an error
				// reply), so handleOAuthError can turn the reply's error field into a specific
				// LogException; the rethrow only runs if it returns.
				handleOAuthError(jsonResponse);
				throw e;
			}
			finally {
				// A throw from finally replaces any pending return or exception, so an empty
				// parsed object always ends as OAUTH_ACCESS_DENIED.
				if (JSONUtil.isEmpty(jsonResponse)) {
					throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token. Response received from IAM is : "+ConnectionUtil.getResponseAsString(returnResponse));
				}
			}
		} catch (Exception e) {
			// LogExceptions pass through unchanged so their error codes survive; anything else is
			// logged and wrapped as ERROR.
			Exception exceptionToThrow = e;
			if(!(e instanceof LogException)) {
				LOGGER.log(Level.SEVERE, "Exception while generating access token", e);
				exceptionToThrow = new LogException(LogErrorCodes.ERROR, "Exception while generating access token from IAM ",e);
			}
			throw exceptionToThrow;
		}
	}
	
	public static Tuple<String, Long> getAccessTokenTuple(JSONObject jsonResponse) {
		String accessToken = jsonResponse.getString(ACCESS_TOKEN);
		Long expiresInSec = jsonResponse.optLong(EXPIRES_IN_SEC);
		// For a reply with only expires_in of 3600, optLong gives 0 here, so the result becomes
		// 3600 * 1000 = 3600000 ms.
		expiresInSec = expiresInSec == null || expiresInSec == 0 ? jsonResponse.getLong(EXPIRES_IN) : expiresInSec;
		return new Tuple<String, Long>(accessToken, (1000 * expiresInSec));
	}

	public static URIBuilder getDomainSpecificBuilderInstance (String clientID, String clientSecret, String refreshToken, String domain) throws Exception{
		// setPath replaces any path already present in the domain URI.
		URIBuilder builder = new URIBuilder(domain).setPath(ACCESS_TOKEN_URI);
		builder.addParameter(CLIENT_ID, clientID);
		builder.addParameter(CLIENT_SECRET, clientSecret);
		builder.addParameter(REFRESH_TOKEN, refreshToken);
		builder.addParameter(GRANT_TYPE, REFRESH_TOKEN);
		return builder;
	}

	public static void handleOAuthError(JSONObject jsonResponse) throws Exception {

		LOGGER.log(Level.SEVERE, "JSONException while getting Access Token. Response received from IAM is {0}", jsonResponse);

		// The error text is matched exactly; an unknown value still ends as OAUTH_ACCESS_DENIED,
		// carrying the raw error.
		if (JSONUtil.isNotEmpty(jsonResponse) && jsonResponse.has("error")) {

			String errorResponse = jsonResponse.get("error").toString();
			if (errorResponse.equals("invalid_code")) {
				throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid refresh token");
			}
			else if (errorResponse.equals("invalid_client")) {
				throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid client Id");
			}
			else if (errorResponse.equals("invalid_client_secret")) {
				throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid client secret");
			}
			throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token. Response received from IAM is : "+jsonResponse.getString("error"));
		} 
		else {
			// A plain Exception, which getAccessToken0 then wraps as a LogException with code
			// ERROR.
			throw new Exception("JSONException while getting Access Token. Response received from IAM is null or empty.");
		}
	}

}
