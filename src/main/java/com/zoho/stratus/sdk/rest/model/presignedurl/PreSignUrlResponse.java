/*
 * Holds two URL strings, an access URL and an encoded URL, which are set through the nested
 * builder and read through getters. Neither value is checked or parsed, so either may be null.
 */
package com.zoho.stratus.sdk.rest.model.presignedurl;

public class PreSignUrlResponse {
    /**
     * The field is not final, but no setter exists, so it only changes through the constructor.
     */
    private String accessUrl;
    private String encodedUrl;

    public PreSignUrlResponse(Builder builder) {
        this.accessUrl = builder.accessUrl;
        this.encodedUrl = builder.encodedUrl;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public String getEncodedUrl() {
        return encodedUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String accessUrl;
        private String encodedUrl;

        public Builder setAccessUrl(String accessUrl) {
            this.accessUrl = accessUrl;
            return this;
        }

        public Builder setEncodedUrl(String encodedUrl) {
            this.encodedUrl = encodedUrl;
            return this;
        }

        public PreSignUrlResponse build() {
            return new PreSignUrlResponse(this);
        }
    }
}
