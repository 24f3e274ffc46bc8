/*
 * Models a request to rename an object inside a bucket from its current key to a new key, along
 * with an overwrite flag. The fluent Builder collects the bucket, both keys and the flag in
 * BuilderImpl, while the StratusRequest builder handles organization id and override
 * configuration. build() requires all three strings to be non-empty before the constructor copies
 * them into final fields. toBuilder() copies those fields back into a builder for derived
 * requests.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

@Immutable
public class RenameObjectRequest extends StratusRequest {
    private final String bucketName;
    private final String currentKey;
    private final String newKey;
    /**
     * Takes the builder's plain boolean, so a request whose builder never called overwrite()
     * carries false.
     */
    private final boolean overwrite;

    public RenameObjectRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.currentKey = builder.currentKey;
        this.newKey = builder.newKey;
        this.overwrite = builder.overwrite;
    }

    public String getBucketName() {
        return bucketName;
    }

	/**
	 * Exposes currentKey under the shorter name getKey.
	 */
	public String getKey() {
		return currentKey;
	}

	public String getNewKey() {
		return newKey;
	}
	
	public boolean isOverwrite() {
		return overwrite;
	}
    @Override
    public Builder toBuilder(){
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
    	Builder bucketName(String bucket);
    	Builder currentKey(String key);
    	Builder newKey(String key);
    	Builder overwrite(boolean overwrite);
        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        RenameObjectRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
    	private String bucketName;
        private String currentKey;
        private String newKey;
        /**
         * Primitive, so an unset flag is false rather than null.
         */
        private boolean overwrite;

        private BuilderImpl() {
        }

        private BuilderImpl(RenameObjectRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.currentKey = model.currentKey;
            this.newKey = model.newKey;
            this.overwrite = model.overwrite;
        }
      
        /**
         * The bucket is checked only for null here; emptiness is left to build().
         */
        public Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotNull(bucket,"'bucket'");
            return this;
        }

        public Builder currentKey(String key) {
            // The current key is checked only for null here; build() decides whether an empty key
            // is acceptable.
            this.currentKey = Validate.paramNotNull(key,"'current key'");
            return this;
        }

        public Builder newKey(String nk) {
            this.newKey = Validate.paramNotNull(nk,"'new key'");
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            // Unlike the group and policy requests, the id is delegated without a local null
            // check.
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }
        
        @Override
        public Builder overwrite(boolean overwrite) {
        	// Stored without validation since a boolean always holds a value.
        	this.overwrite = overwrite;
        	return this;
        }

        @Override
        public RenameObjectRequest build() {
            // The three checks run in order: bucket, current key, new key. When several values are
            // missing, the bucket message is the one reached first. overwrite needs no check.
            Validate.state(Strings.notEmpty(bucketName),"'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(currentKey),"'current-key' cannot be empty");
            Validate.state(Strings.notEmpty(newKey),"'new-key' cannot be empty");
            return new RenameObjectRequest(this);
        }
    }
}
