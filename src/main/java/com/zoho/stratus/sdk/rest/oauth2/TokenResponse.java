package com.zoho.stratus.sdk.rest.oauth2;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token server's answer: an access token with its lifetime in seconds, or an error.
 */
public class TokenResponse {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("expires_in")
    private long expiresIn;

    @JsonProperty("expires_in_sec")
    private Long expiresInSec;

    @JsonProperty("error")
    private String error;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public Long getExpiresInSec() {
        return expiresInSec;
    }

    public String getError() {
        return error;
    }
}
