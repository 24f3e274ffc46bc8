/*
 * Describes the body part of a presign policy as a JSON object with content-type and
 * content-length keys, the form PreSignPolicy nests under its body key. Both values are plain
 * strings set through the builder. Build performs no checks, so either may be null.
 */
package com.zoho.stratus.sdk.rest.model.presignedurl;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PreSignedPolicyBody {

    @JsonProperty("content-type")
    private final String contentType;

    /**
     * The length is kept as a String, so any numeric format is left to the caller.
     */
    @JsonProperty("content-length")
    private final String contentLength;

    public PreSignedPolicyBody(Builder builder) {
        this.contentType = builder.contentType;
        this.contentLength = builder.contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentLength() {
        return contentLength;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String contentType;
        private String contentLength;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setContentLength(String contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public PreSignedPolicyBody build() {
            return new PreSignedPolicyBody(this);
        }
    }
}
