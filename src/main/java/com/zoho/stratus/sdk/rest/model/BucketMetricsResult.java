/*
 * Holds a bucket's object count and total size, both read as longs from the JSON fields
 * objects_count and size.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public class BucketMetricsResult implements JsonPojo {

    private final long objectsCount;
    /**
     * The JSON field size is exposed through getSizeBytes with no unit conversion.
     */
    private final long sizeBytes;

    public BucketMetricsResult(
            @JsonProperty("objects_count") long objectsCount,
            @JsonProperty("size") long sizeBytes) {
        this.objectsCount = objectsCount;
        this.sizeBytes = sizeBytes;
    }

    public long getObjectsCount() {
        return objectsCount;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
