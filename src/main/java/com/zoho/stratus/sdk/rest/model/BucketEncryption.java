/*
 * Holds a bucket's encryption settings, read from the JSON fields status and sse_algorithm. The
 * status string is turned into a Status by Status.byName at construction.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public final class BucketEncryption implements JsonPojo {

    private final Status status;
    private final String algorithm;

    public BucketEncryption(
            @JsonProperty("status") String status,
            @JsonProperty("sse_algorithm") String algorithm
    ) {
        this.status = Status.byName(status);
        // The algorithm stays the raw JSON string, with no mapping or check.
        this.algorithm = algorithm;
    }

    public Status getStatus() {
        return status;
    }

    public String getSseAlgorithm() {
        return algorithm;
    }

}
