/*
 * Lists the redirect kinds, each with the JSON name Jackson uses for it and an integer id from 0
 * to 3.
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RedirectType {
    @JsonProperty(value = "Moved")
    Moved(0),

    @JsonProperty(value = "Found")
    Found(1),

    @JsonProperty(value = "TemporaryRedirect")
    TemporaryRedirect(2),

    @JsonProperty(value = "PermanentRedirect")
    PermanentRedirect(3);

    private final int id;

    RedirectType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Ids 0 to 3 map to their own constants. Any other id, such as 7 or -1, yields
     * TemporaryRedirect.
     */
    public static RedirectType fromValue(int id) {
        switch(id) {
            case 0: return Moved;
            case 1: return Found;
            case 2: return TemporaryRedirect;
            case 3: return PermanentRedirect;
            default: return TemporaryRedirect;
        }
    }
}
