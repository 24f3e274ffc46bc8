/*
 * Immutable request that pairs a bucket name with a BucketInactiveRetentionInfo, on top of the
 * organization id and override configuration held by StratusRequest. Values are set through the
 * Builder, either from builder() or from toBuilder() on an existing request. build() then checks
 * both fields and passes the builder to the constructor, which copies them. Unlike the bucket
 * name, the retention info setter performs no check of its own, so build() is where a missing
 * value is caught.
 */
package com.zoho.stratus.sdk.rest.model;

import java.util.Objects;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketInactiveRetentionRequest extends StratusRequest {

	private final String bucketName;
	/**
	 * Set only from the builder and never reassigned, so the same object is returned by every call
	 * to the getter.
	 */
	private final BucketInactiveRetentionInfo bucketInactiveRetentionInfo;
	
	/**
	 * Takes the builder's fields as they are; the checks for the bucket name and the retention
	 * info happen in build() before this runs.
	 */
	public PutBucketInactiveRetentionRequest(BuilderImpl builder) {
		super(builder);
		this.bucketName = builder.bucketName;
		this.bucketInactiveRetentionInfo = builder.bucketInactiveRetentionInfo;
	}
	
	public String getBucketName() {
		return this.bucketName;
	}
	
	public BucketInactiveRetentionInfo getbucketInactiveRetentionInfo() {
		return this.bucketInactiveRetentionInfo;
	}

	/**
	 * Returns a builder preloaded with this request's values; setting a new retention info on it
	 * and calling build() yields a separate request, while this one keeps its own.
	 */
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}
	
	public static Builder builder() {
        return new BuilderImpl();
    }
	
	 public interface Builder extends StratusRequest.Builder{
        Builder bucketName(String bucket);
		
		Builder bucketInactiveRetentionInfo(BucketInactiveRetentionInfo bucketInactiveRetentionInfo);
	
		@Override
		Builder organizationId(String id);

		@Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        PutBucketInactiveRetentionRequest build();

	 }
	 
	 /**
	  * The class is public, but both constructors are private, so instances come only from
	  * builder() and toBuilder().
	  */
	 public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{

		 private String bucketName;
		
		 private BucketInactiveRetentionInfo bucketInactiveRetentionInfo;

		private BuilderImpl() {
			super();
		}
		
		/**
		 * Copy path for toBuilder: the parent constructor receives the inherited settings and both
		 * fields are copied here.
		 */
		private BuilderImpl(PutBucketInactiveRetentionRequest putBucketIR) {
			super(putBucketIR);
			this.bucketName = putBucketIR.bucketName;
			this.bucketInactiveRetentionInfo = putBucketIR.bucketInactiveRetentionInfo;
		}
		
		@Override
		public Builder bucketName(String bucket) {
			this.bucketName = Validate.paramNotNull(bucket,"'bucket'");
			return this;
		}
		@Override
		public Builder bucketInactiveRetentionInfo(BucketInactiveRetentionInfo bucketInactiveRetentionInfo) {
			// Stores the argument as given, including null; a null is only rejected later, when
			// build() runs.
			this.bucketInactiveRetentionInfo = bucketInactiveRetentionInfo;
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
		public PutBucketInactiveRetentionRequest build() {
			// The bucket name is checked first, so a builder that lacks both values reports the
			// bucket name error.
			if (Strings.isEmpty(this.bucketName)) {
				throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
			}
			// Needed because the setter accepts null: a builder whose bucket name is set but whose
			// retention info was never set, or was set to null, fails here.
			if (Objects.isNull(bucketInactiveRetentionInfo)) {
				throw SdkLocalException.builder().message("Bucket inactive retention info is required").build();
			}
			return new PutBucketInactiveRetentionRequest(this);
		}
		
	 }

}
