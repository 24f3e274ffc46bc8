/*
 * Immutable request naming the bucket whose versioning setting is to be put, along with the
 * organization id and override configuration from StratusRequest. Callers get a Builder from
 * builder() or toBuilder(), set values in any order, then call build(). build() checks the bucket
 * name and only then passes the builder to the constructor. This class stores only the bucket
 * name; the inherited settings pass through the StratusRequest constructor and builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketVersioningRequest extends StratusRequest{

	private final String bucketName;

	/**
	 * Copies the name without checking it; since BuilderImpl is private, outside callers reach
	 * this only through build(), which checks the name first.
	 */
	public  PutBucketVersioningRequest(BuilderImpl builder){
		super(builder);
		this.bucketName = builder.bucketName;
	}
	
	public String getBucketName() {
		return this.bucketName;
	}
	
	
	/**
	 * Creates a builder preloaded with this request's values, so an edited copy can be built while
	 * this final-field instance stays as it is.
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
		 * Redeclared so the chained call returns this Builder rather than the parent's, which
		 * keeps bucketName available after organizationId.
		 */
		@Override
		Builder organizationId(String id);

		@Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        /**
         * Build a {@link PutBucketVersioningRequest} using this Builder's configuration.
         *
         * @return Returns an instance of {@link PutBucketVersioningRequest}.
         * @throws SdkLocalException if the bucket name is missing.
         */
        @Override
        PutBucketVersioningRequest build();
	}
	
	private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;
        

        private BuilderImpl() {
			super();
		}

        /**
         * Copy path for toBuilder: inherited settings go to the parent constructor and the bucket
         * name is copied here.
         */
        private BuilderImpl(PutBucketVersioningRequest BucketVersioningRequest) {
            super(BucketVersioningRequest);
            this.bucketName = BucketVersioningRequest.bucketName;
            
        }
        
        @Override
        public Builder bucketName(String bucket) {
            // Stores the result of Validate.paramNotNull for the argument, labelled 'bucket'.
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
        public PutBucketVersioningRequest build() {
			// A bucket name that Strings.isEmpty reports as empty makes build throw an
			// SdkLocalException, so no request is created.
			if(Strings.isEmpty(bucketName))
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            
            return new PutBucketVersioningRequest(this);
        }
    }
}
