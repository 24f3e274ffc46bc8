package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.List;

@Immutable
public class VersionListing implements JsonPojo {
	private final String bucketName;
    private final String key;
    /**
     * Taken as reported by the service and not derived from versions.size().
     */
    private final int versionsCount;
    private final int maxVersions;
    private final boolean truncated;
    private final String continuationToken;
    private final String nextContinuationToken;
    /**
     * Read from the JSON property "version", singular.
     */
    private final List<VersionSummary> versions;
    
    /**
     * Creates a new VersionListing object to represent a
     * listing of the versions of an object.
     */
    public VersionListing(
    		@JsonProperty(value = "bucket_name") String bucketName, @JsonProperty(value = "key") String key,  @JsonProperty(value = "versions_count") int count, 
    		@JsonProperty(value = "max_versions") int maxVersions, @JsonProperty(value = "is_truncated")boolean truncated, 
    		@JsonProperty(value = "continuation_token") String continuationToken, @JsonProperty(value = "next_continuation_token") String nextToken,
    		@JsonProperty(value = "version") List<VersionSummary> summaries) {
    	// Under Jackson's default settings, int and boolean fields missing from the JSON become 0
    	// and false, since a primitive cannot hold null.
    	this.bucketName = bucketName;
    	this.key = key;
    	this.maxVersions = maxVersions;
    	this.versionsCount = count;
    	this.truncated = truncated;
    	this.continuationToken = continuationToken;
    	this.nextContinuationToken = nextToken;
    	this.versions = summaries;
    }
    
    /**
     * Gets the bucket name
     */
    public String getBucketName() {
		return this.bucketName;
	}
    
    /**
     * gets the object key
     */
    public String getKey() {
		return this.key;
	}
    
    /**
     * gets the no of versions in response
     */
    public int getVersionsCount() {
		return this.versionsCount;
	}
    
    /**
     * the max object versions limit in the response
     */
    public int getMaxVersions() {
		return this.maxVersions;
	}
    
    /**
     * gets whether the listing is truncated
     */
    public boolean isTruncated() {
		return this.truncated;
	}

	/**
	 * Gets the continuation token received
	 */
    public String getContinuationToken() {
		return this.continuationToken;
	}
	
	/**
     * Gets the next continuation token
     */
    public String getNextContinuationToken() {
		return this.nextContinuationToken;
	}
    
    /**
     * Gets the list of version summaries
     */
    public List<VersionSummary> getVersions() {
		return versions;
	}
}
