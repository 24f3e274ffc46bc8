/*
 * An immutable snapshot given to a retry strategy and assembled through its Builder. Each setter
 * stores one value and returns the builder for chaining, and build copies the six values into
 * final fields. Nothing is validated, so any field left unset is null, or zero for
 * retriesAttempted. A builder can be reused after build because the context holds its own
 * references, and later setter calls do not change contexts already built.
 */
package com.zoho.stratus.sdk.core.retry;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.utils.Attributes;

/**
 * What a retry strategy decides on: the request, the last failure and how many retries were made.
 */
public final class RetryContext {

    private final Request request;
    /**
     * The SDK request as the caller built it, kept next to the lower-level Request in the field
     * above.
     */
    private final SdkRequest originalRequest;
    private final SdkException exception;
    /**
     * Zero when the builder's setter was never called.
     */
    private final int retriesAttempted;
    private final Attributes executionAttributes;
    /**
     * Boxed so it can be null when no status was set; unboxing it without a null check would throw
     * a NullPointerException.
     */
    private final Integer httpStatusCode;

    private RetryContext(Builder builder) {
        this.request = builder.request;
        this.originalRequest = builder.originalRequest;
        this.exception = builder.exception;
        this.retriesAttempted = builder.retriesAttempted;
        this.executionAttributes = builder.executionAttributes;
        this.httpStatusCode = builder.httpStatusCode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Request request() {
        return request;
    }

    public SdkRequest originalRequest() {
        return originalRequest;
    }

    public SdkException exception() {
        return exception;
    }

    public int retriesAttempted() {
        return retriesAttempted;
    }

    public Attributes executionAttributes() {
        return executionAttributes;
    }

    public Integer httpStatusCode() {
        return httpStatusCode;
    }

    public static final class Builder {

        private Request request;
        private SdkRequest originalRequest;
        private SdkException exception;
        private int retriesAttempted;
        private Attributes executionAttributes;
        private Integer httpStatusCode;

        /**
         * Private, so builders come only from RetryContext.builder().
         */
        private Builder() {
        }

        public Builder request(Request request) {
            this.request = request;
            return this;
        }

        public Builder originalRequest(SdkRequest originalRequest) {
            this.originalRequest = originalRequest;
            return this;
        }

        public Builder exception(SdkException exception) {
            this.exception = exception;
            return this;
        }

        public Builder retriesAttempted(int retriesAttempted) {
            this.retriesAttempted = retriesAttempted;
            return this;
        }

        public Builder executionAttributes(Attributes executionAttributes) {
            this.executionAttributes = executionAttributes;
            return this;
        }

        public Builder httpStatusCode(Integer httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
            return this;
        }

        public RetryContext build() {
            return new RetryContext(this);
        }
    }
}
