/*
 * Wraps a caller-supplied InputStream as request body content. The builder stores the stream
 * reference. getRequestBody hands it to a ContentStreamRequestBody through a supplier that returns
 * that same instance on every call, rather than opening a new stream.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.nebula.requests.ContentStreamRequestBody;
import com.zoho.nebula.requests.RequestBodyContent;

import java.io.InputStream;

public class StreamBasedContent implements Content {

    private final InputStream inputStream;

    private StreamBasedContent(Builder builder) {
        this.inputStream = builder.inputStream;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public RequestBodyContent getRequestBody() {
        // The lambda captures the field, so every body produced from this content shares one
        // stream.
        return new ContentStreamRequestBody(() -> inputStream);
    }

    public static class Builder {

        private InputStream inputStream;

        private Builder() {

        }

        public Builder withInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        public StreamBasedContent build() {
            return new StreamBasedContent(this);
        }
    }
}
