/*
 * Describes an import source of the S3 kind: the type and other fields kept by ImportSource, plus
 * an S3SourceDetails object written under the JSON key s3Source. Builder collects both parts, and
 * build() creates the source only after both checks pass.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Strings;

public class S3Source extends ImportSource {

    @JsonProperty("s3Source")
    private final S3SourceDetails s3SourceDetails;

    private S3Source(S3Source.Builder builder) {
        super(builder);
        this.s3SourceDetails = builder.s3SourceDetails;
    }

    public static S3Source.Builder builder() {
        return new S3Source.Builder();
    }

    public S3SourceDetails getS3SourceDetails() {
        return s3SourceDetails;
    }

    public static class Builder extends ImportSource.Builder<S3Source.Builder> {

        private S3SourceDetails s3SourceDetails;

        private Builder() {
        }

        public Builder withS3SourceDetails(S3SourceDetails s3SourceDetails) {
            this.s3SourceDetails = s3SourceDetails;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public S3Source build() {
            // type is the field inherited from the parent builder; unlike the nested S3 classes, a
            // failure here is an IllegalStateException.
            if (Strings.isBlank(type)) {
                throw new IllegalStateException("Type cannot be null or empty");
            }
            if (s3SourceDetails == null) {
                throw new IllegalStateException("S3SourceDetails cannot be null");
            }
            return new S3Source(this);
        }
    }
}
