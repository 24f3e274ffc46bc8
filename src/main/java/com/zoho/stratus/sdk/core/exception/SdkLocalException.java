/*
 * Exception for failures on the client side, with create helpers that set a message and an
 * optional cause through the builder. The network and non-retryable exceptions extend both this
 * class and its builder, and override the setters to return their own builder types.
 */
package com.zoho.stratus.sdk.core.exception;

/**
 * SDK Local exception, occurs before a request is sent or in response processing
 * Usually indicates a difficulty/parsing response or connecting to the service
 */
public class SdkLocalException extends SdkException {

    protected SdkLocalException(Builder b) {
        super(b);
    }

    /**
     * Both create overloads go through builder(), whose build() calls this class's constructor, so
     * the result is exactly SdkLocalException and never a subclass.
     */
    public static SdkLocalException create(String message) {
        return SdkLocalException.builder().message(message).build();
    }

    public static SdkLocalException create(String message, Throwable cause) {
        return SdkLocalException.builder().message(message).cause(cause).build();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends SdkException.Builder {

        @Override
        Builder message(String message);

        @Override
        Builder cause(Throwable cause);

        @Override
        SdkLocalException build();
    }

    /**
     * Left non-final, unlike the subclass builders, so the NonRetryableException and
     * SdkNetworkException builders can extend it and reuse its copy constructor.
     */
    protected static class BuilderImpl extends SdkException.BuilderImpl implements Builder {

        protected BuilderImpl() {
        }

        /**
         * Hands off to the parent builder, which owns the message and cause fields that the
         * setters below assign.
         */
        protected BuilderImpl(SdkLocalException ex) {
            super(ex);
        }

        @Override
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        @Override
        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        @Override
        public SdkLocalException build() {
            return new SdkLocalException(this);
        }
    }
}
