/*
 * Carries two optional Long settings, a signing time and an expiry in seconds, to whatever code
 * reads them through the getters. Values are set on the nested builder and copied into final
 * fields when build runs. Nothing is checked, so either value may be null.
 */
package com.zoho.stratus.sdk.rest.model.presignedurl;

public class PreSignParam {
    private final Long signingTime;
    private final Long expirySeconds;

    public PreSignParam(BuilderImpl builder) {
        this.signingTime = builder.signingTime;
        this.expirySeconds = builder.expirySeconds;
    }

    public Long getSigningTime() {
        return this.signingTime;
    }

    public Long getExpirySeconds() {
        return this.expirySeconds;
    }

    public static BuilderImpl builder() {
        return new BuilderImpl();
    }

    public static final class BuilderImpl {
        private Long signingTime;
        private Long expirySeconds;

        public BuilderImpl() {
        }

        public BuilderImpl setSigningTime(Long signingTime) {
            this.signingTime = signingTime;
            return this;
        }

        public BuilderImpl setExpirySeconds(Long expirySeconds) {
            this.expirySeconds = expirySeconds;
            return this;
        }

        public PreSignParam build() {
            return new PreSignParam(this);
        }
    }
}
