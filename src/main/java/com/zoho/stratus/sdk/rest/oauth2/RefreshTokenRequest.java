package com.zoho.stratus.sdk.rest.oauth2;

import com.zoho.nebula.requests.HttpClient;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.exception.SdkNetworkException;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Retrieves a new {@code access token} which might be
 * used to perform making authenticated requests to an API.
 * An access token is returned if and only if {@code refresh token,
 * client id & client secret} are valid.
 * <p>
 * This callable class has 3 primary use cases:
 * <ol>
 *   <li>on-demand access token generation (as required by TokenService)</li>
 *   <li>prefetching and generating a new access token prior to expiration</li>
 *   <li>reauthorization scenarios when expired tokens are used</li>
 * </ol>
 *
 * @see Callable
 * @see Credential
 * @see HttpClient
 * @see Json
 */
final class RefreshTokenRequest implements Callable<BearerToken> {
   /**
    * Holds only final fields, so an instance can be run on an executor thread without extra
    * synchronization; each call sends a new request.
    */
   private static final SdkLogger LOGGER = SdkLogger.loggerFor(RefreshTokenRequest.class);

   /** The grant type used in refresh requests is a "refresh token" */
   private static final String GRANT_TYPE_REFRESH = "refresh_token";

   /** Post param key associated with the {@code grantType} */
   private static final String POST_GRANT_TYPE = "grant_type";
   /** Post param key associated with the {@code clientId} */
   private static final String POST_CLIENT_ID = "client_id";
   /** Post param key associated with the {@code clientSecret} */
   private static final String POST_CLIENT_SECRET = "client_secret";
   /** Post param key associated with the {@code refreshToken} */
   private static final String POST_REFRESH_TOKEN = "refresh_token";

   /** The credential used to purchase an {@code access token} */
   private final Credential credential;
   /** Used to execute and process requests */
   private final HttpClient httpClient;
   /** Converts responses to appropriate objects */
   private final Json jsonProcessor;
   /** auth server url */
   private final Url authServerUrl;

   /**
    * Creates a new RefreshTokenRequest instance
    *
    * @param credential
    *        OAuth 2.0 refresh token used to authenticate making requests.
    * @param httpClient
    *        The HTTP client used to execute requests
    * @param jsonProcessor
    *        The JSON processor used to map responses to Java types
    * @param serverUrl
    *        The server URL for token refresh requests
    */
   RefreshTokenRequest(
           Credential credential,
           HttpClient httpClient,
           Json jsonProcessor,
           Url serverUrl) {
      this.credential = credential;
      this.httpClient = httpClient;
      this.jsonProcessor = jsonProcessor;
      this.authServerUrl = serverUrl;
   }

   /**
    * Executes a token request to a preconfigured accounts server
    *
    * @return token
    *        Returns a OAuth2 store object
    * @throws TokenException
    *        If the server responds unsuccessfully, rejects the credentials,
    *        or the response can't be read
    */
   @Override
   public BearerToken call() throws TokenException {
      // build request object for refresh token requests
      Url url = Url.of(authServerUrl.toString())
              .newBuilder()
              .addQueryParameter(POST_CLIENT_ID, credential.clientId())
              .addQueryParameter(POST_CLIENT_SECRET, credential.clientSecret())
              .addQueryParameter(POST_REFRESH_TOKEN, credential.refreshToken())
              .addQueryParameter(POST_GRANT_TYPE, GRANT_TYPE_REFRESH)
              .build();

      // The credentials travel as query parameters on the URL, and the POST body is empty.
      final Request httpRequest = Request.builder()
              .method(HttpMethod.POST)
              .url(url)
              .contentStreamProvider(IOUtils::empty);

      try {
         // execute the oauth request
         final Response response = httpClient.prepareRequest(httpRequest).call();

         // response was not successful, nothing we can do
         if (!response.isSuccessful()) {
            // Any status that isSuccessful() rejects ends here, whatever the message says about
            // 200.
            throw TokenException.create(
                    "unexpected response from token server: expected http status 200 but received " + response.statusCode()
            );
         }

         // The whole body is read into a UTF-8 string before parsing.
         String responseBody = IOUtils.toUtf8String((InputStream) response.content().orElse(null));
         // response was okay, but still need to check
         // whether or one or more of the credentials is wrong
         TokenResponse tokenResponse = jsonProcessor.readString(responseBody, TokenResponse.class);
         // A successful HTTP status can still carry an error field; that is treated as rejected
         // credentials.
         if (tokenResponse.getError() != null) {
            throw TokenException.create(
                    "One or more of the provided credentials is invalid. Server responded: " + tokenResponse.getError()
            );
         }

         // made it this far so the token request was successfully
         LOGGER.debug("successfully retrieved valid access token");

         // expires_in_sec takes precedence when present; 3600 seconds becomes 3600000 ms in
         // expiresIn below.
         final long tokenExpiresInSeconds =
                 tokenResponse.getExpiresInSec() != null ? tokenResponse.getExpiresInSec() : tokenResponse.getExpiresIn();

         // do not cache refresh token, only the access token and the time from now until the token expires
         return BearerToken.builder()
                 .accessToken(tokenResponse.getAccessToken())
                 .expiresIn(tokenExpiresInSeconds * 1000) // * by 1000 to get milliseconds
                 .build();
      } catch (JsonException e) {
         throw TokenException.create("Failed to parse token response", e);
      } catch (IOException e) {
         throw TokenException.create("Unable to complete token request", e);
      } catch (TokenException e) {
         throw e;
      } catch (Exception e) {
         // Only the host of the token server goes into the message, not the URL whose query string
         // carries the credentials.
         throw SdkNetworkException.create(String.format("Request to accounts server [%s] failed during oauth2 token retrieval", authServerUrl.host()), e);
      }
   }
}
