package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Represents a request to modify the user metadata of a Stratus object
 *  
 * <pre class="brush:java">
 * <p>
 * UpdateUserMetadataRequest request = UpdateUserMetadataRequest.builder()
 *              .bucketName("bucket")
 *              .versionId("WjQ9SHABKIYuNTYy")
 *              .key("key")
 *              .addMetadata(key, value)
 *              .build();
 * </pre>
 *
 */
public class UpdateUserMetadataRequest extends StratusRequest {
    private final String bucketName;
    private final String key;
    private final String versionId;
    /**
     * Holds a copy of the builder's map. It has at least one entry in any request made by build().
     */
    private final Map<String, String> metadata;

    public UpdateUserMetadataRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.versionId = builder.versionId;
        this.metadata = new HashMap<>(builder.userMetadata);
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the version of the object whose metadata is updated.
     *
     * @return The version id, or null if none was set.
     */
    public String getVersionId() {
        return versionId;
    }
    
    /**
     * Gets the user metadata of the object
     * 
     * @return The user metadata as a Map.
     */
    public Map<String, String> getUserMetadata() { return metadata; }
    
    /**
     * Returns whether user defined metadata is present
     * 
     * @return true if the request has metadata to be updated
     */
    public boolean hasMetadata() { return  (metadata != null && metadata.size() > 0);}

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    /**
     * Creates a builder for the metadata request.
     * @return The builder.
     */
    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * A {@link UpdateUserMetadataRequest} builder.
     */
    public interface Builder extends StratusRequest.Builder {
        /**
         * @param bucket The name of the bucket whose object metadata is being updated.
         * @return This object for method chaining
         */
        Builder bucketName(String bucket);

        /**
         * @param key The key of the object whose metadata is being updated.
         * @return This object for method chaining
         */
        Builder key(String key);

        /**
         * @param versionId
         *      Used to update the metadata of a specific version of the file
         * @return This object for method chaining
         */
        Builder versionId(String versionId);
        
        /**
         * Adds the user metadata key-value pair to the metadata.
         * 
         * @param key Name of the user defined metadata to be added
         * @param value Its value
         * @return
         *      This object for method chaining
         */
        Builder addMetadata(String key, String value);
        
        /**
         * Adds all the given entries to the user metadata of this request
         * 
         * @param userMetadata
         *          The user metadata entries to add
         * 
         * @return This object for method chaining
         */
        Builder addAllMetadata(Map<String, String> userMetadata);

        Builder organizationId(String id);

        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        UpdateUserMetadataRequest build();
    }

    /**
     * An SDK-internal implementation of {@link UpdateUserMetadataRequest}
     */
    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String key;
        private String versionId;
        /**
         * Starts empty so entries can be put without a null check. build() refuses it if it is
         * still empty.
         */
        private Map<String, String> userMetadata = new HashMap<>();
        
        private BuilderImpl() { }

        private BuilderImpl(UpdateUserMetadataRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.versionId = model.versionId;
            this.userMetadata = new HashMap<>(model.getUserMetadata());
        }

        @Override
        public Builder bucketName(String bucketName) {
            this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
            return this;
        }

        @Override
        public Builder key(String key) {
            this.key = Validate.paramNotNull(key, "'key'");
            return this;
        }

        @Override
        public Builder versionId(String versionId) {
            // Optional. Left unset it stays null, and build() does not check it.
            this.versionId = Validate.paramNotNull(versionId, "'versionId'");
            return this;
        }
        
        @Override
        public Builder addMetadata(String key, String value) {
        	// A repeated key replaces the earlier value, so the last call wins.
        	userMetadata.put(Validate.paramNotNull(key, "metadata key"), Validate.paramNotNull(value, "metadata value"));
        	return this;
        }
        
        @Override
        public Builder addAllMetadata(Map<String,  String> userMetadata) {
        	// Both checks run before putAll, so a null key or value leaves the metadata unchanged.
        	// A null map throws on keySet().
        	Validate.noNullElements(userMetadata.keySet(), "metadata key");
        	Validate.noNullElements(userMetadata.values(), "metadata value");
        	this.userMetadata.putAll(userMetadata);
        	return this;
        }
        
        @Override
        public Builder organizationId(String id) {
            // No null check here, unlike bucketName and key. The value goes to the base builder as
            // given.
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public UpdateUserMetadataRequest build() {
        	// The setters reject only null. An empty bucket name or key is first caught here.
        	Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
        	Validate.state(Strings.notEmpty(key), "'key' cannot be empty");
        	// An update with no entries is refused, so hasMetadata() is true for every request
        	// made by build().
        	Validate.state(userMetadata.size() > 0, "'metadata' cannot be empty");
            return new UpdateUserMetadataRequest(this);
        }
    }

}
