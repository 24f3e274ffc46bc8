/*
 * Holds an access key, a secret key and an account region, serialised through Jackson as
 * awsAccessKey, awsSecretKey and awsAccountRegion. The private constructor leaves Builder.build()
 * as the only way to create one, so every instance has passed the blank checks. The getters return
 * the values exactly as they were set, including the secret key.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Strings;

public class S3Credentials {

    @JsonProperty("awsAccessKey")
    private final String accessKey;

    @JsonProperty("awsSecretKey")
    private final String secretKey;

    @JsonProperty("awsAccountRegion")
    private final String accountRegion;

    private S3Credentials(S3Credentials.Builder builder) {
        this.accessKey = builder.accessKey;
        this.secretKey = builder.secretKey;
        this.accountRegion = builder.accountRegion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getAccountRegion() {
        return accountRegion;
    }

    public static class Builder {
        private String accessKey;
        private String secretKey;
        private String accountRegion;

        private Builder() {
        }

        public Builder withAccessKey (String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder withSecretKey (String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder withAccountRegion(String accountRegion) {
            this.accountRegion = accountRegion;
            return this;
        }

        public S3Credentials build() {
            // All three values are required; one blank value is enough to throw
            // IllegalArgumentException, and the message names all three rather than the one that
            // failed.
            if (Strings.isBlank(accessKey) || Strings.isBlank(secretKey) || Strings.isBlank(accountRegion)) {
                throw new IllegalArgumentException("AccessKey, SecretKey and AccountRegion cannot be null or empty.");
            }
            return new S3Credentials(this);
        }

    }
}
