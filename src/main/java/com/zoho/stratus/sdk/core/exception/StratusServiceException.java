/*
 * Exception for error responses from the service. It carries the HTTP status, request id, optional
 * retry-after delay, parsed StratusError and raw Response. The builder gathers these values and
 * the constructor reads them once; toBuilder copies them back so an existing exception can be
 * adjusted and rebuilt. isThrottlingException decides throttling from status 429 alone, and
 * toString adds the nested error's text only when an error was set.
 */
package com.zoho.stratus.sdk.core.exception;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.utils.ToString;

import java.util.Optional;

/**
 * Base class for all service exceptions. Unknown exceptions will be represented by this class.
 */

public class StratusServiceException extends SdkException {

    private final StratusError stratusError;
    private final String requestId;
    /**
     * Boxed so that a missing retry-after value can stay null, unlike statusCode, which is 0 when
     * the builder never set it.
     */
    private final Integer retryAfterSeconds;
    private final int statusCode;
    private final Response response;

    /**
     * Every value is read through the builder's getter methods, so a subclass builder that
     * overrides them decides what is stored.
     */
    protected StratusServiceException(Builder b) {
        super(b);
        this.requestId = b.serviceRequestId();
        this.retryAfterSeconds = b.retryAfterSeconds();
        this.statusCode = b.statusCode();
        this.stratusError = b.error();
        this.response = b.response();
    }

    public String serviceRequestId() {
        return requestId;
    }

    public Integer retryAfterSeconds() {
        return retryAfterSeconds;
    }

    public int statusCode() {
        return statusCode;
    }

    /**
     * Only an exact 429 counts; for example, a 503 returns false even when retryAfterSeconds is
     * set.
     */
    public boolean isThrottlingException() {
        return (statusCode == 429);
    }

    /**
     * Wraps the field, which may be null, in an Optional; the copy constructor of BuilderImpl
     * turns it back into null with orElse.
     */
    public Optional<StratusError> error() {
        return Optional.ofNullable(stratusError);
    }

    public Response response() {
        return this.response;
    }

    /**
     * The error entry is added only when an error exists, so an exception without one prints just
     * the status and request id; the message and cause are never part of this text.
     */
    @Override
    public String toString() {
        ToString toStringBuilder = ToString.builder("StratusServiceException")
                .add("httpCode ", statusCode)
                .add("requestId ", requestId);
        if (stratusError != null) {
            toStringBuilder.add("errorMessage ", stratusError.toString());
        }
        return toStringBuilder.build();
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    /**
     * Adds the service-specific fields to the base exception builder, and redeclares message and
     * cause so that they return this builder type for chaining.
     */
    public interface Builder extends SdkException.Builder {

        Builder error(StratusError error);

        StratusError error();

        @Override
        Builder message(String message);

        @Override
        Builder cause(Throwable cause);

        Builder serviceRequestId(String requestId);

        String serviceRequestId();

        Builder retryAfterSeconds(Integer retryAfter);

        Integer retryAfterSeconds();

        Builder statusCode(int statusCode);

        int statusCode();

        Builder response(Response response);

        Response response();

        @Override
        StratusServiceException build();
    }

    /**
     * The fields are protected, so subclass builders can read and assign them directly, including
     * from other packages.
     */
    protected static class BuilderImpl extends SdkException.BuilderImpl implements Builder {
        protected StratusError error;
        protected String requestId;
        protected Integer retryAfter;
        protected int statusCode;
        protected Response response;

        protected BuilderImpl() {
        }

        /**
         * The parent constructor copies its share first, then each service field is read from the
         * exception, and the Optional error is turned back into a field that may be null.
         */
        protected BuilderImpl(StratusServiceException ex) {
            super(ex);
            this.requestId = ex.serviceRequestId();
            this.retryAfter = ex.retryAfterSeconds();
            this.statusCode = ex.statusCode();
            this.error = ex.error().orElse(null);
            this.response = ex.response();
        }

        @Override
        public Builder error(StratusError error) {
            this.error = error;
            return this;
        }

        @Override
        public StratusError error() {
            return error;
        }

        @Override
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        @Override
        public String message() {
            return this.message;
        }

        @Override
        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        @Override
        public Throwable cause() {
            return this.cause;
        }

        @Override
        public Builder serviceRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        @Override
        public String serviceRequestId() {
            return this.requestId;
        }

        @Override
        public Builder retryAfterSeconds(Integer retryAfter) {
            this.retryAfter = retryAfter;
            return this;
        }

        @Override
        public Integer retryAfterSeconds() {
            return this.retryAfter;
        }

        @Override
        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        /**
         * getStatusCode and setStatusCode use the same field as statusCode(), but the setter
         * returns nothing, and neither method is declared in the Builder interface.
         */
        public int getStatusCode() {
            return this.statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public int statusCode() {
            return this.statusCode;
        }

        @Override
        public StratusServiceException.Builder response(Response response) {
            this.response = response;
            return this;
        }

        @Override
        public Response response() {
            return this.response;
        }

        /**
         * Nothing is checked before construction; a builder whose status code was never set yields
         * an exception whose statusCode() is 0 and whose isThrottlingException() is false.
         */
        @Override
        public StratusServiceException build() {
            return new StratusServiceException(this);
        }
    }
}
