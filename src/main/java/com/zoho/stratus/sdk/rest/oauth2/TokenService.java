package com.zoho.stratus.sdk.rest.oauth2;

/**
 * Failures come back as the checked TokenException, which AuthorizationHeaderSigner converts to an
 * unchecked exception.
 */
public interface TokenService {

    /**
     * Retrieve the token for the given Credential object.
     *
     * @param credential   the credential to obtain a token for
     * @return             the token for the credential
     * @throws TokenException if the token could not be retrieved
     */
    Token getToken(Credential credential) throws TokenException;
}
