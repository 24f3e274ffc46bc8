/*
 * Service exception built the same way as the other builder-based exceptions here. BuilderImpl
 * fills the message, request id, status code, cause and response fields it inherits from
 * StratusServiceException.BuilderImpl. build() gives the builder to the protected constructor,
 * which forwards it to the superclass. Overriding every setter with a narrower return type lets a
 * chain stay typed as this Builder and end in BadRequestException. errorDetails is stored only on
 * the builder itself.
 */
package com.zoho.stratus.sdk.rest.exceptions;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;

public class BadRequestException extends StratusServiceException {
    /**
     * Protected so callers go through builder().
     */
    protected BadRequestException(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        // Returns a new, empty builder on each call.
        return new BuilderImpl();
    }

    public interface Builder extends StratusServiceException.Builder {
        Builder errorDetails(StratusError errorDetails);

        @Override
        Builder message(String errorMessage);

        @Override
        Builder serviceRequestId(String requestId);

        @Override
        Builder statusCode(int statusCode);

        @Override
        Builder cause(Throwable cause);

        @Override
        Builder response(Response response);

        @Override
        BadRequestException build();
    }

    static final class BuilderImpl extends StratusServiceException.BuilderImpl
            implements Builder {
        /**
         * Held only here, separately from the fields inherited from the superclass builder.
         */
        private StratusError errorDetails;

        private BuilderImpl() {
        }

        /**
         * Copies the inherited fields from an existing exception through the superclass
         * constructor.
         */
        private BuilderImpl(BadRequestException model) {
            super(model);
        }

        @Override
        public BuilderImpl errorDetails(StratusError errorDetails) {
            this.errorDetails = errorDetails;
            return this;
        }

        @Override
        public BuilderImpl message(String errorMessage) {
            this.message = errorMessage;
            return this;
        }

        @Override
        public BuilderImpl serviceRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        @Override
        public BuilderImpl statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        @Override
        public BuilderImpl cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        @Override
        public BuilderImpl response(Response response) {
            this.response = response;
            return this;
        }

        @Override
        public BadRequestException build() {
            // The constructor receives the builder and defers all field copying to the superclass.
            return new BadRequestException(this);
        }
    }
}
