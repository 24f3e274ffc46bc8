/*
 * A local exception that reports itself as not retryable. Its builder mirrors the one in
 * SdkLocalException but narrows the return types, so chained calls and build() yield this class.
 */
package com.zoho.stratus.sdk.core.exception;

public final class NonRetryableException extends SdkLocalException {
    protected NonRetryableException(Builder b) {
        super(b);
    }

    /**
     * Retry logic that reads retryable() gets false here, whatever the message or cause.
     */
    @Override
    public boolean retryable() {
        return false;
    }

    @Override
    public Builder toBuilder() {
        // Starts from this exception through the parent builder's copy constructor, so rebuilding
        // keeps what that constructor copies.
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }
    /**
     * Each redeclared method narrows its return type, so setters chain on this builder and build()
     * returns NonRetryableException rather than the parent type.
     */
    public interface Builder extends SdkLocalException.Builder {
        @Override
        Builder message(String message);

        @Override
        Builder cause(Throwable cause);

        @Override
        NonRetryableException build();
    }
    protected static final class BuilderImpl extends SdkLocalException.BuilderImpl implements Builder {

        protected BuilderImpl() {
        }

        protected BuilderImpl(NonRetryableException ex) {
            super(ex);
        }

        @Override
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * These getters read the message and cause fields inherited from the parent builder, which
         * the setters above write.
         */
        @Override
        public String message() {
            return message;
        }

        @Override
        public Throwable cause() {
            return this.cause;
        }

        @Override
        public NonRetryableException.Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        @Override
        public NonRetryableException build() {
            return new NonRetryableException(this);
        }
    }
}
