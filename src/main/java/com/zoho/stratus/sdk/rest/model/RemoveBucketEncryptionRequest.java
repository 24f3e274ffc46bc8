/*
 * Describes a request that removes a bucket's encryption setting. It carries a bucket name plus
 * the organization id and override configuration that StratusRequest handles. Callers get a
 * builder from builder() or toBuilder(), set fields through the fluent Builder interface, and call
 * build(). build() checks the bucket name before the private BuilderImpl hands itself to the
 * request constructor.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class RemoveBucketEncryptionRequest extends StratusRequest{
	private final String bucketName;
	
	public RemoveBucketEncryptionRequest(BuilderImpl builder) {
		super(builder);
		this.bucketName = builder.bucketName;
	}
	public String getBucketName() {
		return bucketName;
	}

	/**
	 * Seeds a new builder with this request's bucket name and inherited fields, so a changed copy
	 * can be built without touching this instance.
	 */
	public Builder toBuilder(){
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder{

    	Builder bucketName(String bucket);
        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        RemoveBucketEncryptionRequest build();
    }

    private final static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{
    	private String bucketName;

        private BuilderImpl() {}

        private BuilderImpl(RemoveBucketEncryptionRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }
        @Override
        public Builder bucketName(String bucket) {
        	// The value goes through Validate.paramNotNull as it is set. The emptiness test
        	// happens only in build(), so a missing or empty name is reported there.
        	this.bucketName = Validate.paramNotNull(bucket,"'bucket'");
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
        public RemoveBucketEncryptionRequest build() {
        	// Rejects the name when Strings.isEmpty reports it empty. It throws an
        	// SdkLocalException, so no request object is created.
        	if(Strings.isEmpty(bucketName)) {
        		throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
        	}
        	return new RemoveBucketEncryptionRequest(this);
        }
    }

   }
