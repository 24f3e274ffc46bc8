/*
 * Holds the three values needed for server-side encryption with a customer-supplied key: the
 * algorithm, the key as Base64 text, and the key's SHA-256 value. The builder checks the key and
 * the digest as each is set. build() then checks that all three are present, and only build() can
 * create an instance.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.utils.Validate;

import org.apache.commons.codec.binary.Base64;

public class SseCustomerEncryptionParams {

    private final EncryptionAlgorithm sseCustomerAlgorithm;
    private final String sseCustomerKey;
    private final String sseCustomerKeySha256;

    private SseCustomerEncryptionParams(Builder builder) {
        this.sseCustomerAlgorithm = builder.sseCustomerAlgorithm;
        this.sseCustomerKey = builder.sseCustomerKey;
        this.sseCustomerKeySha256 = builder.sseCustomerKeySha256;
    }

    public EncryptionAlgorithm getSseCustomerAlgorithm() {
        return sseCustomerAlgorithm;
    }

    public String getSseCustomerKey() {
        return sseCustomerKey;
    }

    public String getSseCustomerKeySha256() {
        return sseCustomerKeySha256;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private EncryptionAlgorithm sseCustomerAlgorithm;
        private String sseCustomerKey;
        private String sseCustomerKeySha256;

        private Builder(){}

        public Builder withSseCustomerAlgorithm(EncryptionAlgorithm sseCustomerAlgorithm) {
            this.sseCustomerAlgorithm = sseCustomerAlgorithm;
            return this;
        }

        public Builder withSseCustomerKey(String sseCustomerKey) {
           Validate.paramNotBlank(sseCustomerKey, "'sse-customer-key'");
            // Commons Codec's isBase64 only checks that every character is in the Base64 alphabet
            // or is whitespace, so a value such as "abc" passes even though its length and decoded
            // size are not checked.
            if (!Base64.isBase64(sseCustomerKey)){
                throw new IllegalArgumentException("Invalid 'sse-customer-key', the value should be encoded in Base64");
            }
            this.sseCustomerKey = sseCustomerKey;
            return this;
        }

        public Builder withSseCustomerKeySha256(String sseCustomerKeySha256) {
            // The digest is only checked for being non-blank; its format and whether it matches
            // the key are not checked here.
            Validate.paramNotBlank(sseCustomerKeySha256, "'sse-customer-key-sha256'");
            this.sseCustomerKeySha256 = sseCustomerKeySha256;
            return this;
        }

        public SseCustomerEncryptionParams build() {
            // Setters validate only when they are called, so these null checks cover builders
            // where a setter was skipped; for example, an algorithm and key with no digest throws
            // the second message.
            if (sseCustomerAlgorithm == null) {
                throw new IllegalArgumentException("'sse-customer-algorithm' is required for SSE using customer encryption'");
            }
            if(sseCustomerKey == null || sseCustomerKeySha256 == null) {
                throw new IllegalArgumentException("Both 'sse-customer-key' and 'sse-customer-key-sha256' values are required for SSE customer encryption");
            }
            return new SseCustomerEncryptionParams(this);
        }
    }
}
