/*
 * Immutable request naming the bucket whose encryption setting is to be put, together with the
 * organization id and override configuration that StratusRequest holds. Callers get a Builder from
 * builder() or toBuilder(), set values in any order, then call build(). build() checks the bucket
 * name before it hands the builder to the constructor. This class stores only the bucket name
 * itself; the inherited settings travel through the StratusRequest constructor and builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketEncryptionRequest extends StratusRequest{

	private final String bucketName;
	
	/**
	 * Copies the builder's value without checking it; the required-name check lives in build(),
	 * the only route that outside code has, since BuilderImpl is private.
	 */
	public  PutBucketEncryptionRequest(BuilderImpl builder){
		super(builder);
		this.bucketName = builder.bucketName;
	}
	
	public String getBucketName() {
		return this.bucketName;
	}
	
	
	/**
	 * Seeds a new builder with this request's values, so an edited copy can be built while this
	 * instance, whose fields are final, stays unchanged.
	 */
	public Builder toBuilder(){
		return new BuilderImpl(this);
	}
	
	public static Builder builder() {
        return new BuilderImpl();
    }
	
	public interface Builder extends StratusRequest.Builder{ 
		
		
		
		Builder bucketName(String bucket);
		

		/**
		 * Redeclared so the call returns this Builder rather than the parent's, which keeps
		 * bucketName available later in a chain such as organizationId(id).bucketName(b).
		 */
		@Override
		Builder organizationId(String id);

		@Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        /**
         * Build a {@link PutBucketEncryptionRequest} using this Builder's configuration.
         *
         * @return Returns an instance of {@link PutBucketEncryptionRequest}.
         * @throws SdkLocalException if the bucket name is missing.
         */
        @Override
        PutBucketEncryptionRequest build();
	}
	
	private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;
        

        private BuilderImpl() {
			super();
		}

        /**
         * Copy path used by toBuilder: the parent constructor takes the inherited settings and the
         * bucket name is copied here.
         */
        private BuilderImpl(PutBucketEncryptionRequest bucketPolicyRequest) {
            super(bucketPolicyRequest);
            this.bucketName = bucketPolicyRequest.bucketName;
            
        }
        
        @Override
        public Builder bucketName(String bucket) {
            // Stores whatever Validate.paramNotNull returns for the argument, labelled 'bucket'.
            this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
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
        public PutBucketEncryptionRequest build() {
			// A bucket name that Strings.isEmpty reports as empty stops construction with an
			// SdkLocalException, before any request object exists.
			if(Strings.isEmpty(bucketName))
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            
            return new PutBucketEncryptionRequest(this);
        }
    }
}
