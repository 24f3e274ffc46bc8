/*
 * Immutable pair of an object key and an optional version id, written to JSON as "key" and
 * "version". The one-argument constructor leaves the version null, and NON_NULL then drops
 * "version" from the JSON altogether.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An object key, with the version meant when one is given.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectVersion {

    @JsonProperty("key")
    private final String key;

    @JsonProperty("version")
    private final String versionId;

    public ObjectVersion(String key) {
        this(key, null);
    }

    public ObjectVersion(String key, String versionId) {
        this.key = key;
        this.versionId = versionId;
    }

    public String getKey() {
        return key;
    }

    public String getVersionId() {
        return versionId;
    }
}
