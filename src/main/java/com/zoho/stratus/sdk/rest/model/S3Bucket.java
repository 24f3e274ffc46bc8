/*
 * Holds the name and region of an S3 bucket and serialises them under the JSON keys s3BucketName
 * and s3BucketRegion through Jackson field annotations. Instances come only from Builder.build(),
 * because the constructor is private, and build rejects the values unless both are non-blank.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Strings;

public class S3Bucket {

    @JsonProperty("s3BucketName")
    private final String bucketName;

    @JsonProperty("s3BucketRegion")
    private final String bucketRegion;

    private S3Bucket(Builder builder) {
        this.bucketName = builder.bucketName;
        this. bucketRegion = builder.bucketRegion;
    }

    public static Builder builder() {
        return new Builder();
    }


    public String getBucketName() {
        return bucketName;
    }

    public String getBucketRegion() {
        return bucketRegion;
    }

    public static class Builder {
        private String bucketName;
        private String bucketRegion;

        private Builder() {
        }

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withBucketRegion(String bucketRegion) {
            this.bucketRegion = bucketRegion;
            return this;
        }

        public S3Bucket build() {
            // Either value being null or blank fails the whole build; for example, a name with no
            // region throws IllegalArgumentException and no bucket is created.
            if (Strings.isBlank(bucketName) || Strings.isBlank(bucketRegion)) {
                throw new IllegalArgumentException("BucketName and BucketRegion cannot be null or empty.");
            }
            return new S3Bucket(this);
        }

    }
}
