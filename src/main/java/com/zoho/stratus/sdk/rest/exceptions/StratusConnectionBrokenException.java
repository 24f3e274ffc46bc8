/*
 * Service exception for a broken connection that always reports itself as not retryable. The two
 * create factories build it with a message and an optional cause. toBuilder() returns a
 * BuilderImpl seeded from this instance. Its Builder narrows only message, cause and build, so
 * other inherited setters keep the base builder's return type.
 */
package com.zoho.stratus.sdk.rest.exceptions;

import com.zoho.stratus.sdk.core.exception.StratusServiceException;

public class StratusConnectionBrokenException extends StratusServiceException {
    protected StratusConnectionBrokenException(Builder b) {
        super(b);
    }

    public static StratusConnectionBrokenException create(String message) {
        // Leaves the cause unset.
        return builder().message(message).build();
    }

    public static StratusConnectionBrokenException create(String message, Throwable cause) {
        return builder().message(message)
                .cause(cause)
                .build();
    }

    @Override
    public boolean retryable() {
        return false;
    }

    /**
     * Goes through the copy constructor, so the new builder starts from this exception's fields
     * via the superclass.
     */
    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusServiceException.Builder {
        @Override
        Builder message(String errorMessage);

        @Override
        Builder cause(Throwable cause);

        @Override
        StratusConnectionBrokenException build();
    }

    protected static final class BuilderImpl extends StratusServiceException.BuilderImpl
            implements Builder {
        protected BuilderImpl() {
        }

        protected BuilderImpl(StratusConnectionBrokenException ex) {
            super(ex);
        }

        /**
         * Returns the Builder interface type, which still exposes the narrowed build().
         */
        @Override
        public Builder message(String errorMessage) {
            this.message = errorMessage;
            return this;
        }

        @Override
        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        @Override
        public StratusConnectionBrokenException build() {
            return new StratusConnectionBrokenException(this);
        }
    }
}
