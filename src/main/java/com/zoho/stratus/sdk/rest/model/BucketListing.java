/*
 * Holds one page of a bucket list response: counts, a truncation flag, a continuation token and
 * the BucketSummary entries. Every value is fixed at construction from snake_case JSON fields and
 * only exposed through getters. The flag and the token are kept exactly as received and are not
 * checked against each other. JsonPropertyOrder sets the order of properties when an instance is
 * serialized.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.List;

@JsonPropertyOrder({"bucketCount", "maxBuckets", "truncated", "nextContinuationToken", "buckets"})
@Immutable
public final class BucketListing implements JsonPojo {

    private final int bucketCount;
    private final int maxBuckets;
    private final boolean truncated;
    private final String nextContinuationToken;
    private final List<BucketSummary> buckets;

    // Every value arrives through this constructor. A missing number becomes 0 and a missing
    // buckets field leaves null. The list is stored as given.
    public BucketListing(
            @JsonProperty("bucket_count") int bucketCount,
            @JsonProperty("max_buckets") int maxBuckets,
            @JsonProperty("truncated") boolean truncated,
            @JsonProperty("next_continuation_token") String nextContinuationToken,
            @JsonProperty("buckets") List<BucketSummary> buckets) {
        this.bucketCount = bucketCount;
        this.maxBuckets = maxBuckets;
        this.truncated = truncated;
        this.nextContinuationToken = nextContinuationToken;
        this.buckets = buckets;
    }

    public int getBucketCount() {
        return bucketCount;
    }

    public int getMaxBuckets() {
        return maxBuckets;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextContinuationToken() {
        return nextContinuationToken;
    }

    public List<BucketSummary> getBuckets() {
        return buckets;
    }

}
