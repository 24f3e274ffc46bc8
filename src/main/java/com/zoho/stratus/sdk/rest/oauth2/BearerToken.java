/*
 * Immutable OAuth2 access token whose expiry is fixed as an absolute wall-clock time. The
 * constructor adds the builder's lifetime in milliseconds to System.currentTimeMillis(), so the
 * lifetime counts from build(), not from when the server issued the token.
 */
package com.zoho.stratus.sdk.rest.oauth2;

/**
 * An OAuth2 access token and the moment it expires.
 */
public final class BearerToken implements Token {

    private final String accessToken;
    private final long expiresAt;

    private BearerToken(Builder builder) {
        this.accessToken = builder.accessToken;
        // Example: a token built at 1,000,000 ms with expiresIn 3,600,000 gets expiresAt
        // 4,600,000. A builder left at the default expiresIn of 0 yields a token that hasExpired()
        // reports as expired at once.
        this.expiresAt = System.currentTimeMillis() + builder.expiresIn;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getValue() {
        return accessToken;
    }

    @Override
    public boolean hasExpired() {
        return getRemainingTime() <= 0;
    }

    /** Milliseconds until the token expires; negative once it has. */
    public long getRemainingTime() {
        return expiresAt - System.currentTimeMillis();
    }

    public static final class Builder {

        private String accessToken;
        private long expiresIn;

        private Builder() {
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /** Milliseconds from now. */
        public Builder expiresIn(long expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }

        public BearerToken build() {
            return new BearerToken(this);
        }
    }
}
