package com.zoho.stratus.sdk.rest.model.presignedurl;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A query parameter or header a pre-signed request must carry, and its value.
 */
public class PreSignPolicyParam {

    @JsonProperty("name")
    private final String name;

    @JsonProperty("value")
    private final String value;

    public PreSignPolicyParam(@JsonProperty("name") String name, @JsonProperty("value") String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
