/*
 * Mutable holder whose fields are bound to bucket JSON properties through their JsonProperty names
 * and can also be set through the public setters. toImmutableBucket converts it into a Bucket.
 * Boolean fields stay false when they are absent, while name, createdAt and bucketVersioningState
 * stay null. It is marked SdkInternalApi and sits between the raw response data and the public
 * Bucket value.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.SdkInternalApi;

import java.util.Date;

@SdkInternalApi
public final class BucketInfo {

   @JsonProperty("name")
    private String name;

    @JsonProperty("versioning_enabled")
    private boolean versionEnabled;

    @JsonProperty("default_encryption")
    private boolean defaultEncryptionEnabled;

    /**
     * The pattern reads day-month-year followed by a 12-hour clock; hh must be paired with the
     * AM/PM marker a. BucketSummary.createdAt uses the same pattern.
     */
    @JsonProperty("created_at")
    @JsonFormat(shape = JsonFormat.Shape.STRING,
            pattern = "dd-MM-yyyy hh:mm:ss a")
    private Date createdAt;

    @JsonProperty("bucket_versioning_state")
    private VersioningState bucketVersioningState;

    @JsonProperty("preview_enabled")
    private boolean previewEnabled;

    @JsonProperty("indexing_enabled")
    private boolean indexingEnabled;

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVersionEnabled() {
        return versionEnabled;
    }

    public void setVersionEnabled(boolean versionEnabled) {
        this.versionEnabled = versionEnabled;
    }

    public boolean isDefaultEncryptionEnabled() {
        return defaultEncryptionEnabled;
    }

    public void setDefaultEncryptionEnabled(boolean defaultEncryptionEnabled) {
        this.defaultEncryptionEnabled = defaultEncryptionEnabled;
    }

    public Date createdAt() { 
        return createdAt; 
    }
    
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public VersioningState getBucketVersioningState() {
        return bucketVersioningState;
    }

    public void setBucketVersioningState(VersioningState bucketVersioningState) {
        this.bucketVersioningState = bucketVersioningState;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public boolean isIndexingEnabled() {
        return indexingEnabled;
    }

    public void setIndexingEnabled(boolean indexingEnabled) {
        this.indexingEnabled = indexingEnabled;
    }

    public Bucket toImmutableBucket() {
        // The name is only checked here, inside Bucket.builder, and not when the field is set.
        Bucket.Builder builder = Bucket.builder(name);
        // Bucket.Builder only has switch-on methods, so each true flag is replayed as a call. A
        // false flag is left at the builder's default of false.
        if (versionEnabled) {
            builder.versionEnabled();
        }
        if (defaultEncryptionEnabled) {
            builder.defaultEncryptionEnabled();
        }
        // The creation time and, further down, the versioning state pass straight through, null
        // included.
        builder.createdAt(createdAt);
        if (previewEnabled) {
            builder.previewEnabled();
        }
        if (indexingEnabled) {
            builder.indexingEnabled();
        }
        builder.bucketVersioningState(bucketVersioningState);
        return builder.build();
    }
}
