/*
 * Represents a failure to obtain an OAuth2 token, built through a fluent builder layered on the
 * SDK exception builder. The create factories and toBuilder all go through BuilderImpl, which
 * stores the message and cause and then constructs a TokenException from itself.
 */
package com.zoho.stratus.sdk.rest.oauth2;

import com.zoho.stratus.sdk.core.exception.SdkException;

public class TokenException extends SdkException {

    protected TokenException(Builder b) {
        super(b);
    }

    public static TokenException create(String message) {
        return builder().message(message).build();
    }

    public static TokenException create(String message, Throwable cause) {
        return builder().message(message).cause(cause).build();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends SdkException.Builder {

        /**
         * These covariant overrides return this Builder type, so chained calls such as
         * builder().message(m).cause(c) still end in a build that yields a TokenException.
         */
        @Override
        Builder message(String message);

        @Override
        Builder cause(Throwable cause);

        @Override
        TokenException build();
    }

    protected static class BuilderImpl extends SdkException.BuilderImpl implements Builder {

        protected BuilderImpl() {
        }

        /**
         * Hands the existing exception to the parent builder, which toBuilder relies on to start a
         * new builder from an existing exception.
         */
        protected BuilderImpl(TokenException ex) {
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
        public TokenException build() {
            return new TokenException(this);
        }
    }
}
