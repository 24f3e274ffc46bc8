/*
 * Maps the two website protocols to JSON strings and integer ids.
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Protocol {
    @JsonProperty(value = "http")
    http(1),

    @JsonProperty(value = "https")
    https(2);

    private final int id;

    private Protocol(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Only 1 gives http. Every other id, such as 0 or 5, falls through to https.
     */
    public static Protocol fromValue(int id) {
        switch (id) {
            case 1:
                return http;
            case 2:
            default:
                return https;
        }
    }
}
