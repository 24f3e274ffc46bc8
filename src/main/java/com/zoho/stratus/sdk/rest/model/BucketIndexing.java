/*
 * Holds a bucket's indexing status, read from the JSON field status and converted once by
 * Status.byName at construction.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public final class BucketIndexing implements JsonPojo {
    private final Status status;

    public BucketIndexing(@JsonProperty("status") String status) {
        this.status = Status.byName(status);
    }

    public Status getStatus() {
        return status;
    }
}
