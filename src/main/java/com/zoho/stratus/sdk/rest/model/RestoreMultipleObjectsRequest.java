/*
 * Describes a request to restore several objects in one bucket, each named by a RestoreObject
 * entry. BuilderImpl collects the bucket name and the entries, one at a time through key() or in
 * bulk through keys(). build() requires a non-empty bucket name and at least one entry before
 * passing itself to the constructor. toBuilder() returns the concrete BuilderImpl and copies the
 * entry list, so later additions do not alter the original request.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

public class RestoreMultipleObjectsRequest extends StratusRequest
{

	
	private final String bucketName;
	private final List<RestoreObject> keys;
	
	public RestoreMultipleObjectsRequest(BuilderImpl builder) 
	{
		super(builder);
		this.bucketName = builder.bucketName;
		this.keys = builder.keys;
	}
	
	public String getBucketName() {
		return bucketName;
	}
	
	public List<RestoreObject> getKeys() 
	{
		return keys;
	}

    @Override
    public BuilderImpl toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder{
    	Builder bucketName(String bucket);
        Builder key(RestoreObject key);
        Builder keys(List<RestoreObject> keys);
        
        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        RestoreMultipleObjectsRequest build();
    }
    
    public final static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
    	private String bucketName;
        /**
         * Starts empty so key() and keys() can both append; build() rejects the builder if nothing
         * was added.
         */
        private List<RestoreObject> keys = new ArrayList<>();
        

        private BuilderImpl() {}

        private BuilderImpl(RestoreMultipleObjectsRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            // A fresh list, so entries added to the derived builder stay out of this request.
            this.keys = new ArrayList<>(model.keys);
        }
        
        @Override
        public Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotNull(bucket,"'bucket'");
            return this;
        }
        
        @Override
        public Builder key(RestoreObject key) {
            // Each entry is checked by Validate.notNull before being appended, and duplicates are
            // kept.
            this.keys.add(Validate.notNull(key,"key cannot be null"));
            return this;
        }

        @Override
        public Builder keys(List<RestoreObject> keys) {
            // Validates the list object itself and appends its entries after any added earlier.
            // For example, key(a) then keys([b, c]) gives a, b, c.
            this.keys.addAll(Validate.notNull(keys,"keys cannot be null"));
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }
        
        @Override
        public RestoreMultipleObjectsRequest build() {
        	// The bucket check runs first, so a builder missing both the bucket and entries
        	// reports the bucket.
        	Validate.state(Strings.notEmpty(bucketName),"'bucketName' cannot be empty");
            // Requires at least one restore entry, whichever of key() or keys() supplied it.
            Validate.state(!keys.isEmpty(),"'keys' cannot be empty");
            return new RestoreMultipleObjectsRequest(this);
        }
    }
    
}
