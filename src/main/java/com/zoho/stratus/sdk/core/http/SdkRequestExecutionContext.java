/*
 * Pairs the request model with the ExecutionContext for the pipeline stages. executionAttributes
 * and signer read through to the execution context on each call, so they give whatever that
 * context holds at that moment.
 */
package com.zoho.stratus.sdk.core.http;

import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.utils.Attributes;

/**
 * Handed to the pipeline stages with the HTTP request: the request model it was made from and the
 * execution context.
 */
public final class SdkRequestExecutionContext {

    private final SdkRequest originalRequest;
    private final ExecutionContext executionContext;

    private SdkRequestExecutionContext(Builder builder) {
        this.originalRequest = builder.originalRequest;
        this.executionContext = builder.executionContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SdkRequest originalRequest() {
        return originalRequest;
    }

    public ExecutionContext executionContext() {
        return executionContext;
    }

    /**
     * Throws NullPointerException if this was built without an execution context, and signer()
     * does the same.
     */
    public Attributes executionAttributes() {
        return executionContext.executionAttributes();
    }

    public Signer signer() {
        return executionContext.signer();
    }

    public static final class Builder {

        private SdkRequest originalRequest;
        private ExecutionContext executionContext;

        private Builder() {
        }

        public Builder originalRequest(SdkRequest originalRequest) {
            this.originalRequest = originalRequest;
            return this;
        }

        public Builder executionContext(ExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        /**
         * Nothing is checked, so an unset request or execution context is null.
         */
        public SdkRequestExecutionContext build() {
            return new SdkRequestExecutionContext(this);
        }
    }
}
