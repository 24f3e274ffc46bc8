/*
 * Immutable JSON model of a signer, with three string fields mapped to signer_name, signing_key
 * and created_at. Because the fields are final and there are no setters, Jackson binds incoming
 * JSON through the annotated constructor. The getters return the stored values unchanged, and
 * created_at is kept as a raw string rather than parsed.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.Beta;
import com.zoho.stratus.sdk.core.JsonPojo;

@Beta
public final class TrustedSigner implements JsonPojo {

    @JsonProperty("signer_name")
    private final String signerName;
    @JsonProperty("signing_key")
    private final String signingKey;
    @JsonProperty("created_at")
    private final String createdAt;

    /**
     * Each parameter repeats its field's JSON name so Jackson can match constructor arguments by
     * name; without these annotations the final fields could not be filled.
     */
    public TrustedSigner(
            @JsonProperty("signer_name") String signerName,
            @JsonProperty("signing_key") String signerKey,
            @JsonProperty("created_at") String createdAt) {
        this.signerName = signerName;
        this.signingKey = signerKey;
        this.createdAt = createdAt;
    }

    public String getSignerName() {
        return signerName;
    }

    public String getSigningKey() {
        return signingKey;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        // The signing key is printed under the label signerKey, which differs from both its field
        // name and its JSON name.
        return "{"
                + "signerName='" + signerName + '\''
                + ", signerKey='" + signingKey + '\''
                + ", createdAt=" + createdAt
                + '}';
    }
}
