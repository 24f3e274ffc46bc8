/*
 * Policy effect, Allow or Deny, mapped to JSON by its exact name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Effect {

    @JsonProperty(value = "Allow")
    Allow,

    @JsonProperty(value = "Deny")
    Deny;

    /**
     * Exact, case-sensitive match; any other input, including null, returns null.
     */
    public static Effect fromValue(String effect) {

        if (Allow.name().equals(effect)) {
            return Allow;
        } else if (Deny.name().equals(effect)) {
            return Deny;
        }

        return null;
    }
}
