/*
 * Service exception that reports itself as not retryable and is assembled through a fluent
 * builder. BuilderImpl stores response, message, request id, status code and cause in fields
 * inherited from StratusServiceException.BuilderImpl. build() passes the builder to the protected
 * constructor, which defers to the superclass. Unlike the forbidden and bad-request exceptions,
 * its builder has no errorDetails setter.
 */
package com.zoho.stratus.sdk.rest.exceptions;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;

public class ResourceConflictException extends StratusServiceException {
    protected ResourceConflictException(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Returns false unconditionally, whatever status code, cause or response the exception
     * carries.
     */
    @Override
    public boolean retryable() {
        return false;
    }

    /**
     * Each inherited setter is re-declared with this Builder as its return type, so a chain ends
     * in ResourceConflictException without a cast.
     */
    public interface Builder extends StratusServiceException.Builder {
        @Override
        ResourceConflictException.Builder message(String errorMessage);

        @Override
        ResourceConflictException.Builder response(Response response);

        @Override
        Builder serviceRequestId(String requestId);

        @Override
        Builder statusCode(int statusCode);

        @Override
        Builder cause(Throwable cause);

        @Override
        ResourceConflictException build();
    }

    static final class BuilderImpl extends StratusServiceException.BuilderImpl
            implements ResourceConflictException.Builder {
        private BuilderImpl() {
        }

        /**
         * Seeds the inherited fields from an existing exception through the superclass
         * constructor.
         */
        private BuilderImpl(ResourceConflictException model) {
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
        public ResourceConflictException build() {
            // Field copying happens in the superclass constructor that receives this builder.
            return new ResourceConflictException(this);
        }
    }
}
