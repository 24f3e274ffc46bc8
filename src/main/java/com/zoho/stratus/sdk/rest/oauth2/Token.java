package com.zoho.stratus.sdk.rest.oauth2;

/**
 * A token value paired with its own expiry check.
 */
public interface Token {

    /** Returns the raw token value. */
    String getValue();

    boolean hasExpired(); // token-specific logic for "expiration" or "validity" determination
}
