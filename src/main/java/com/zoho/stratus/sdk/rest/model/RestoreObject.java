package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

/**
 * The {@code RestoreObject} class represents an object to be restored in the Stratus service.
 * <p>
 * It contains the key and the optional versionId of the object to restore.
 * You can create a {@code RestoreObject} using its {@link Builder} class.
 * It is used to encapsulate all relevant information about the object to be restored.
 * </p>
 * @see RestoreObjectRequest
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RestoreObject implements JsonPojo {

    /**
     * Set only by the two-argument constructor; otherwise it stays null, and NON_NULL then leaves
     * "version_id" out of the JSON.
     */
    private final String key;
    private String versionId = null;

    /**
     * Constructs a new {@code RestoreObject} instance.
     *
     * @param key       The key/name of the object to restore (cannot be null or empty).
     * @param versionId The version ID of the object.
     */
    public RestoreObject(@JsonProperty("key") String key, @JsonProperty("version_id") String versionId) {
        this.key = key;
        this.versionId = versionId;
    }

    /**
     * Constructs a new {@code RestoreObject} instance.
     *
     * @param key The key/name of the object to restore (cannot be null or empty).
     */
    public RestoreObject(String key) {
        this.key = key;
    }

    /**
     * Returns the key/name of the object to restore.
     *
     * @return The key of the object.
     */
    @JsonGetter("key")
    public String getKey() {
        return key;
    }

    /**
     * Returns the version ID of the object to restore, if any.
     *
     * @return The version ID of the object, or null if not set.
     */
    @JsonGetter("version_id")
    public String getVersion() {
        return versionId;
    }

    /**
     * Creates a new {@link Builder} for creating a {@code RestoreObject} instance.
     *
     * @return A new {@code Builder} instance.
     */

    public static Builder builder () {
        return new Builder();
    }

    /**
     * Builder for creating {@code RestoreObject} instances.
     */

    public static final class Builder {
        private String key;
        private String versionId = null;

        /**
         * Sets the key/name of the object to restore.
         *
         * @param key The key of the object (cannot be null or empty).
         * @return The {@code Builder} instance for chaining.
         */

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * Sets the version ID of the object to restore.
         *
         * @param versionId The version ID of the object.
         * @return The {@code Builder} instance for chaining.
         */

        public Builder versionId(String versionId) {
            this.versionId = versionId;
            return this;
        }

        /**
         * Builds and returns a new {@code RestoreObject} instance.
         *
         * @return A new {@code RestoreObject} instance.
         */

        public RestoreObject build() {
            // A null versionId gives the same object either way. The key is passed as set, and is
            // null if key() was never called.
            if (versionId != null) {
                return new RestoreObject(key, versionId);
            } else {
                return new RestoreObject(key);
            }
        }
    }
}
