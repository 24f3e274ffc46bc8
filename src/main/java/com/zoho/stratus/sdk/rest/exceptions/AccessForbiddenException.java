/*
 * Service exception assembled through a fluent builder. BuilderImpl writes message, request id,
 * status code, cause and response into fields inherited from StratusServiceException.BuilderImpl.
 * build() passes the builder to the protected constructor, which forwards it to the superclass.
 * Each setter is re-declared to return this class's Builder, so a chain keeps the narrower type
 * and build() yields AccessForbiddenException. errorDetails is kept only in BuilderImpl's own
 * private field.
 */
package com.zoho.stratus.sdk.rest.exceptions;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;

public class AccessForbiddenException extends StratusServiceException {
    /**
     * Protected, so instances come from builder() or a subclass.
     */
    protected AccessForbiddenException(Builder b) {
        super(b);
    }

    /**
     * Every call returns a new builder with all fields at their defaults.
     */
    public static Builder builder() {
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
        AccessForbiddenException build();
    }

    static final class BuilderImpl extends StratusServiceException.BuilderImpl
            implements Builder {
        /**
         * Private to this builder, so the inherited superclass fields do not include it.
         */
        private StratusError errorDetails;

        private BuilderImpl() {
        }

        /**
         * Copy constructor that seeds the inherited fields from an existing exception through the
         * superclass constructor.
         */
        private BuilderImpl(AccessForbiddenException model) {
            super(model);
        }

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
        public AccessForbiddenException build() {
            // Hands the whole builder to the constructor, which passes it on to
            // StratusServiceException.
            return new AccessForbiddenException(this);
        }
    }
}
