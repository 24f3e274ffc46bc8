/*
 * Groups the S3 credentials and the source bucket that an S3Source carries, serialised as
 * s3Credentials and s3Bucket. Both nested types can be created only through their own builders,
 * which already reject blank values. So build() here only has to check that each reference was
 * supplied.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class S3SourceDetails {

    @JsonProperty("s3Credentials")
    private final S3Credentials s3Credentials;

    @JsonProperty("s3Bucket")
    private final S3Bucket sourceBucket;

    private S3SourceDetails(Builder builder) {
        this.s3Credentials = builder.s3Credentials;
        this.sourceBucket = builder.sourceBucket;
    }

    public static Builder builder() {
        return new Builder();
    }

    public S3Credentials getS3Credentials() {
        return s3Credentials;
    }

    public S3Bucket getSourceBucket() {
        return sourceBucket;
    }

    public static class Builder {
        private S3Credentials s3Credentials;

        private S3Bucket sourceBucket;

        private Builder() {
        }

        public Builder withS3Credentials(S3Credentials s3Credentials) {
            this. s3Credentials = s3Credentials;
            return this;
        }

        public Builder withSourceBucket(S3Bucket sourceBucket) {
            this.sourceBucket = sourceBucket;
            return this;
        }

        public S3SourceDetails build() {
            // Missing either object throws IllegalArgumentException and no instance is created;
            // the two values are otherwise accepted as given.
            if (s3Credentials == null || sourceBucket == null) {
                throw new IllegalArgumentException("s3Credentials and sourceBucket cannot be null.");
            }
            return new S3SourceDetails(this);
        }

    }
}
