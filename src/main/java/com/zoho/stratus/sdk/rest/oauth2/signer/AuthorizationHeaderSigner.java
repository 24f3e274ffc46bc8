/*
 * Adds an OAuth2 bearer authorization header to outgoing requests. sign reads the credential from
 * the request attributes, asks the TokenService for a token and writes its value into the header.
 * A TokenException from the service is logged and rethrown as an SdkLocalException that carries
 * the original as its cause.
 */
package com.zoho.stratus.sdk.rest.oauth2.signer;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.rest.SdkAttribute;
import com.zoho.stratus.sdk.rest.oauth2.Credential;
import com.zoho.stratus.sdk.rest.oauth2.TokenException;
import com.zoho.stratus.sdk.rest.oauth2.TokenService;
import com.zoho.stratus.sdk.utils.Attributes;

public class AuthorizationHeaderSigner implements Signer {
    private static final SdkLogger LOGGER = SdkLogger.loggerFor(AuthorizationHeaderSigner.class);
    private final TokenService tokenService;

    public AuthorizationHeaderSigner(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    @Override
    public Request sign(Request request, Attributes attributes) {
        Credential credential = attributes.getAttribute(SdkAttribute.CREDENTIAL);
        // With no credential, the request is returned unchanged and no authorization header is
        // added.
        if (credential == null){
            LOGGER.debug("No OAuth2 credentials supplied for this request");
            return request;
        }
        // A token whose value is abc produces the header value "Bearer abc".
        request.putHeader("authorization", "Bearer "+ getTokenStr(credential));
        return request;
    }

    private String getTokenStr(Credential credential) {
        try {
            return this.tokenService.getToken(credential).getValue();
        } catch (TokenException e) {
            // The exception returned by the logger is what gets thrown, so logging and rethrowing
            // happen in one step.
            throw LOGGER.logExceptionAsError(SdkLocalException.create("oauth2 token retrieval failed", e));
        }
    }
}
