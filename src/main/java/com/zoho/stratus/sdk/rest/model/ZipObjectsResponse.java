/*
 * Immutable result of a zip call holding the bucket, the zip content as a stream, whether the
 * result was truncated, a continuation token, the object selection and whether a password is
 * needed. ZipNextBatchOfObjectsRequest reads the bucket, token, selection and password flag from
 * it to ask for the next batch.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.JsonPojo;
import com.zoho.stratus.sdk.utils.Validate;

import java.io.InputStream;

public final class ZipObjectsResponse implements JsonPojo {

    private final String bucketName;

    private final String continuationToken;

    /**
     * The stream is stored as given and not copied, so reading it through getZip consumes it for
     * every holder of this response.
     */
    private final InputStream zip;

    private final boolean truncated;

    private final Objects objects;

    private final boolean passwordRequired;

    public String getBucketName() {
        return bucketName;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public InputStream getZip() {
        return zip;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public Objects getObjects() {
        return objects;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    private ZipObjectsResponse(Builder builder) {
        this.bucketName = builder.bucketName;
        this.zip = builder.zip;
        this.objects = builder.objects;
        this.truncated = builder.truncated;
        this.continuationToken = builder.continuationToken;
        this.passwordRequired = builder.passwordRequired;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String bucketName;

        private InputStream zip;

        private boolean truncated=false;

        private String continuationToken;

        private Objects objects;

        /**
         * Defaults to false like truncated, so a builder that never sets it reports that no
         * password is needed.
         */
        private boolean passwordRequired;

        public Builder bucketName(String bucketName) {
            // The only builder setter that checks its value; the others accept null or any flag.
            this.bucketName = Validate.paramNotBlank(bucketName, "bucketName");
            return this;
        }

        public Builder zip(InputStream zip) {
            this.zip = zip;
            return this;
        }

        public Builder isTruncated(boolean truncated) {
            this.truncated = truncated;
            return this;
        }

        public Builder continuationToken(String continuationToken) {
            this.continuationToken = continuationToken;
            return this;
        }

        public Builder payload(Objects objects) {
            this.objects = objects;
            return this;
        }

        public Builder isPasswordRequired(boolean passwordRequired) {
            this.passwordRequired = passwordRequired;
            return this;
        }

        /**
         * No field is required; missing values stay null or false in the built response.
         */
        public ZipObjectsResponse build() {
            return new ZipObjectsResponse(this);
        }
    }
}
