/*
 * Unchecked base exception whose message and cause come from a builder. toBuilder copies both back
 * into a new builder, so a changed copy can be built, and retryable answers false unless a
 * subclass overrides it.
 */
package com.zoho.stratus.sdk.core.exception;

/**
 * Base of every exception the SDK throws: unchecked, built through a builder.
 */
public class SdkException extends RuntimeException {

    /**
     * The builder's message and cause go straight to RuntimeException, so getMessage and getCause
     * return them.
     */
    protected SdkException(Builder builder) {
        super(builder.message(), builder.cause());
    }


    /**
     * Whether the failed request may be sent again. Subclasses that know better override it.
     */
    public boolean retryable() {
        return false;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder {

        Builder message(String message);

        String message();

        Builder cause(Throwable cause);

        Throwable cause();

        SdkException build();
    }

    /**
     * Mutable, and build does not reset it, so one builder can make several exceptions with the
     * same message and cause.
     */
    protected static class BuilderImpl implements Builder {

        protected String message;
        protected Throwable cause;

        protected BuilderImpl() {
        }

        protected BuilderImpl(SdkException ex) {
            this.message = ex.getMessage();
            this.cause = ex.getCause();
        }

        @Override
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        @Override
        public String message() {
            return message;
        }

        @Override
        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        @Override
        public Throwable cause() {
            return cause;
        }

        @Override
        public SdkException build() {
            // Builds the base type; a subclass's builder that does not override this gives a plain
            // SdkException.
            return new SdkException(this);
        }
    }
}
