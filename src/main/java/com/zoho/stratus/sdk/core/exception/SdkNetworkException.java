package com.zoho.stratus.sdk.core.exception;

/**
 * Indicates that a call to the service failed due to a local runtime exception.
 * This can happen if the caller does not have network connectivity or the service cannot be reached.
 */
public class SdkNetworkException extends SdkLocalException {

    /**
     * Protected; build through builder() or create so message and cause come from the builder.
     */
    protected SdkNetworkException(Builder b) {
        super(b);
    }

    public static SdkNetworkException create(String message) {
        return SdkNetworkException.builder().message(message).build();
    }

    /**
     * Keeps the underlying error as the cause alongside the message.
     */
    public static SdkNetworkException create(String message, Throwable cause) {
        return SdkNetworkException.builder().message(message).cause(cause).build();
    }
    /**
     * @return true because this represents a typically transient issue with the network and might be
     * resolved by retrying.
     */
    @Override
    public boolean retryable() {
        return true;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }
    /**
     * Each call returns a new, empty builder.
     */
    public static Builder builder() {
        return new BuilderImpl();
    }
    public interface Builder extends SdkLocalException.Builder {
        @Override
        Builder message(String message);

        @Override
        Builder cause(Throwable cause);

        @Override
        SdkNetworkException build();
    }
    /**
     * Final: this builder ends the chain, and each setter returns SdkNetworkException.Builder so a
     * chained call still reaches a build that yields SdkNetworkException.
     */
    protected static final class BuilderImpl extends SdkLocalException.BuilderImpl implements Builder {

        protected BuilderImpl() {
        }

        protected BuilderImpl(SdkNetworkException ex) {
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
        public SdkNetworkException build() {
            return new SdkNetworkException(this);
        }
    }
}
