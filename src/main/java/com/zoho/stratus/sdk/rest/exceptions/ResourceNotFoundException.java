/*
 * Service exception that always reports itself as not retryable and is built fluently. BuilderImpl
 * writes the response, message, request id, status code and cause into the inherited
 * StratusServiceException.BuilderImpl fields. build() hands the builder to the protected
 * constructor, which passes it to the superclass. The setters are re-declared so a chain stays
 * typed as this Builder and ends in ResourceNotFoundException.
 */
package com.zoho.stratus.sdk.rest.exceptions;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;

public class ResourceNotFoundException extends StratusServiceException {
    protected ResourceNotFoundException(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Returns false for every instance, regardless of status code or cause.
     */
    @Override
    public boolean retryable() {
        return false;
    }

    /**
     * Declares no errorDetails setter, only the narrowed inherited ones.
     */
    public interface Builder
            extends StratusServiceException.Builder {
        @Override
        Builder response(Response response);

        @Override
        Builder message(String errorMessage);

        @Override
        Builder serviceRequestId(String requestId);

        @Override
        Builder statusCode(int statusCode);

        @Override
        Builder cause(Throwable cause);

        @Override
        ResourceNotFoundException build();
    }

    static final class BuilderImpl extends StratusServiceException.BuilderImpl
            implements Builder {
        private BuilderImpl() {
        }

        /**
         * Copy constructor that seeds the inherited fields from an existing exception through the
         * superclass.
         */
        private BuilderImpl(ResourceNotFoundException model) {
            super(model);
        }

        @Override
        public BuilderImpl response(Response response) {
            this.response = response;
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
        public ResourceNotFoundException build() {
            // The constructor passes the builder on to StratusServiceException.
            return new ResourceNotFoundException(this);
        }
    }
}
