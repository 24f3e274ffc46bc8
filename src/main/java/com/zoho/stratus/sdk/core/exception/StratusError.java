/*
 * Carries the details of a failed service call: error code, message, the HTTP response and its raw
 * body. Values are set on the builder and copied once into the final fields. toBuilder copies all
 * four fields back, so a variant can be built without touching this instance. toString prints only
 * the message and code and leaves out the response and body.
 */
package com.zoho.stratus.sdk.core.exception;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.utils.ToString;

import java.nio.ByteBuffer;

/**
 * Contains the details of the service error.
 */
public final class StratusError {

    private final String errorCode;
    private final String errorMessage;
    private final Response response;
    /**
     * The buffer reference is kept as given by the builder, so its position and contents are
     * shared with whoever supplied it.
     */
    private final ByteBuffer rawResponse;

    /**
     * Each builder field is copied once, so changing the builder afterwards does not affect this
     * instance.
     */
    protected StratusError(Builder b) {
        this.errorMessage = b.errorMessage;
        this.errorCode = b.errorCode;
        this.response = b.response;
        this.rawResponse = b.rawResponse;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String errorMessage() {
        return errorMessage;
    }

    public String errorCode() {
        return errorCode;
    }

    public ByteBuffer rawResponse() {
        return rawResponse;
    }

    public Response response() {
        return response;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }


    /**
     * The response and raw body are left out, so printing an error never prints the body bytes.
     */
    @Override
    public String toString() {
        return ToString.builder("StratusError")
                .add("errorMessage", errorMessage)
                .add("errorCode", errorCode)
                .build();
    }

    public static final class Builder {

        private String errorMessage;
        private String errorCode;
        private Response response;
        private ByteBuffer rawResponse;

        private Builder() {
        }

        /**
         * Used by toBuilder. It reads rawResponse through its getter and the other fields
         * directly, which gives the same values.
         */
        private Builder(StratusError stratusError) {
            this.errorMessage = stratusError.errorMessage;
            this.errorCode = stratusError.errorCode;
            this.response = stratusError.response;
            this.rawResponse = stratusError.rawResponse();
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder response(Response response) {
            this.response = response;
            return this;
        }

        public Builder rawResponse(ByteBuffer rawResponse) {
            this.rawResponse = rawResponse;
            return this;
        }

        /**
         * It can be called more than once, and each call makes a separate StratusError from the
         * current values; fields that were never set stay null.
         */
        public StratusError build() {
            return new StratusError(this);
        }
    }
}
