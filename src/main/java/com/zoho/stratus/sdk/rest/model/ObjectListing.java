/*
 * Represents one page of an object listing, created by Jackson through the annotated constructor.
 * It holds the bucket, the prefix, the key count and the maximum, a truncation flag, the tokens
 * for this page and the next one, and the object summaries. Every field is final and is set only
 * in the constructor. ObjectListingV2 extends it and adds the delimiter and common prefixes.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.List;

@Immutable
public class ObjectListing implements JsonPojo {
    private final String prefix;
    private final String bucketName;
    private final int keyCount;
    private final int maxKeys;
    private final boolean truncated;
    private final String continuationToken;
    private final String nextContinuationToken;

    private final List<ObjectSummary> contents;

    /**
     * JSON names are snake_case and differ from field names, e.g. key_count fills keyCount; the
     * primitive int and boolean parameters become 0 or false when their JSON fields are absent,
     * and bucket precedes prefix in the argument order.
     */
    public ObjectListing(@JsonProperty("bucket") String bucketName, @JsonProperty("prefix") String prefix,
                         @JsonProperty("key_count") int keyCount, @JsonProperty("max_keys") int maxKeys,
                         @JsonProperty("truncated") boolean truncated,
                         @JsonProperty("continuation_token") String continuationToken,
                         @JsonProperty("next_continuation_token") String nextContinuationToken,
                         @JsonProperty("contents") List<ObjectSummary> summaries){
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.maxKeys = maxKeys;
        this.keyCount = keyCount;
        this.truncated = truncated;
        this.continuationToken = continuationToken;
        this.nextContinuationToken = nextContinuationToken;
        this.contents = summaries;
    }

    public String getBucketName() {
        return bucketName;
    }
    public String getPrefix() {
        return prefix;
    }
    public int getKeyCount() {
        return keyCount;
    }

    public int getMaxKeys() {
        return maxKeys;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public String getNextContinuationToken() {
        return nextContinuationToken;
    }

    /**
     * Returns the list received from the constructor, which is null when the JSON has no contents
     * field.
     */
    public List<ObjectSummary> getContents() {
        return contents;
    }
}
