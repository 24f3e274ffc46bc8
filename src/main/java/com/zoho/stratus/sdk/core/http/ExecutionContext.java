/*
 * Carries what one execution needs from stage to stage. The interceptor chain, attributes and
 * signer are fixed when the context is built. The interceptor context is the one field that
 * changes: the setter replaces it with each new immutable context the chain returns. The builder
 * only collects values, and any it is not given stay null.
 */
package com.zoho.stratus.sdk.core.http;

import com.zoho.stratus.sdk.core.http.interceptor.InterceptorChain;
import com.zoho.stratus.sdk.core.http.interceptor.InterceptorContext;
import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.utils.Attributes;

/**
 * What one execution works with: its interceptors, the interceptor context (replaced as the request
 * is marshalled and signed), its attributes and its signer.
 */
public final class ExecutionContext {

    private final InterceptorChain interceptorChain;
    /**
     * Not final, because each new InterceptorContext from the chain is stored here and later
     * stages read the latest one.
     */
    private InterceptorContext interceptorContext;
    private final Attributes executionAttributes;
    private final Signer signer;

    private ExecutionContext(Builder builder) {
        this.interceptorChain = builder.interceptorChain;
        this.interceptorContext = builder.interceptorContext;
        this.executionAttributes = builder.executionAttributes;
        this.signer = builder.signer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public InterceptorChain interceptorChain() {
        return interceptorChain;
    }

    public InterceptorContext interceptorContext() {
        return interceptorContext;
    }

    /**
     * Replaces the field in place and returns this same object, so every holder of this
     * ExecutionContext sees the new value.
     */
    public ExecutionContext interceptorContext(InterceptorContext interceptorContext) {
        this.interceptorContext = interceptorContext;
        return this;
    }

    /**
     * Returns the attributes object itself, not a copy, so changes made through it are seen by
     * everything sharing this context.
     */
    public Attributes executionAttributes() {
        return executionAttributes;
    }

    public Signer signer() {
        return signer;
    }

    public static final class Builder {

        private InterceptorChain interceptorChain;
        private InterceptorContext interceptorContext;
        private Attributes executionAttributes;
        private Signer signer;

        private Builder() {
        }

        public Builder interceptorChain(InterceptorChain interceptorChain) {
            this.interceptorChain = interceptorChain;
            return this;
        }

        public Builder interceptorContext(InterceptorContext interceptorContext) {
            this.interceptorContext = interceptorContext;
            return this;
        }

        public Builder executionAttributes(Attributes executionAttributes) {
            this.executionAttributes = executionAttributes;
            return this;
        }

        public Builder signer(Signer signer) {
            this.signer = signer;
            return this;
        }

        /**
         * Nothing is checked here, so a field never set is null in the built context.
         */
        public ExecutionContext build() {
            return new ExecutionContext(this);
        }
    }
}
