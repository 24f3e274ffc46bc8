/*
 * Supplies a request body that is produced by writing to an OutputStream rather than from bytes
 * held up front. The builder stores the caller's OutputStreamConsumer, and each call to
 * getRequestBody() adapts it into a SinkBasedRequestBody.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.nebula.requests.RequestBodyContent;
import com.zoho.nebula.requests.SinkBasedRequestBody;

import java.io.IOException;
import java.io.OutputStream;

public class SinkBasedContent implements Content {

    private final OutputStreamConsumer outputStreamConsumer;

    private SinkBasedContent(Builder builder) {
        this.outputStreamConsumer = builder.outputStreamConsumer;
    }

    @FunctionalInterface
    public interface OutputStreamConsumer {
        void writeTo(OutputStream os) throws IOException;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public RequestBodyContent getRequestBody() {
        // The cast gives the bound method reference its target type; if no consumer was set,
        // evaluating the reference throws NullPointerException.
        return (SinkBasedRequestBody) outputStreamConsumer::writeTo;
    }

    public static class Builder {
        private OutputStreamConsumer outputStreamConsumer;

        private Builder(){
        }

        public Builder writeTo(OutputStreamConsumer outputStreamConsumer) {
            this.outputStreamConsumer = outputStreamConsumer;
            return this;
        }

        public SinkBasedContent build() {
            return new SinkBasedContent(this);
        }
    }


}
