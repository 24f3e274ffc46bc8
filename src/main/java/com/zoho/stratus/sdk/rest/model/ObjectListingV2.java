/*
 * Adds the delimiter and common prefixes to an object listing page. Jackson fills it through its
 * own annotated constructor, which forwards the eight shared values to ObjectListing and keeps the
 * two extra ones.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ObjectListingV2 extends ObjectListing {
    private final List<String> commonPrefixes;
    private final String delimiter;

    public ObjectListingV2(@JsonProperty("bucket") String bucketName, @JsonProperty("prefix") String prefix,
                   @JsonProperty("key_count") int keyCount,
                   @JsonProperty("max_keys") int maxKeys,
                   @JsonProperty("truncated") boolean truncated,
                   @JsonProperty("continuation_token") String continuationToken,
                   @JsonProperty("next_continuation_token") String nextContinuationToken,
                   @JsonProperty("delimiter") String delimiter,
                   @JsonProperty("contents") List<ObjectSummary> summaries,
                   @JsonProperty("common_prefixes") List<String> commonPrefixes) {

        // The argument order must match ObjectListing's constructor: prefix second,
        // nextContinuationToken seventh and summaries last, even though delimiter sits before
        // summaries in this constructor's own parameter list.
        super(bucketName, prefix, keyCount, maxKeys, truncated, continuationToken, nextContinuationToken,
                summaries);
        this.commonPrefixes = commonPrefixes;
        this.delimiter = delimiter;
    }

    /**
     * The annotation makes the field serialize under its snake_case name, matching the name the
     * constructor reads.
     */
    @JsonProperty("common_prefixes")
    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }

    @JsonProperty("delimiter")
    public String getDelimiter() {
        return delimiter;
    }
}
