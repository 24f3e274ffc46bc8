/*
 * Immutable holder that Jackson fills through the annotated constructor, exposing the expiry flag,
 * the expires_after value and the user_meta string.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public class GetObjectMetadataResponse implements JsonPojo {
    private final boolean expiryConfigured;
    private final long expiresAfter;
    private final String userMeta;

    public GetObjectMetadataResponse(@JsonProperty("is_expiry_configured") boolean mExpiryConfigured,
                                     @JsonProperty("expires_after") long expiresAfter,
                                     @JsonProperty("user_meta") String userMeta) {
        this.expiryConfigured = mExpiryConfigured;
        this.expiresAfter = expiresAfter;
        this.userMeta = userMeta;

    }

    public boolean isExpiryConfigured() {
        return expiryConfigured;
    }

    public long getExpiresAfter() {
        return expiresAfter;
    }

    public String getUserMeta() {
        return userMeta;
    }

}
