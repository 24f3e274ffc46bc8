/*
 * Immutable request that holds a bucket name and the Policy to put on that bucket, on top of the
 * organization id and override configuration kept by StratusRequest. Values are collected by a
 * Builder from builder() or toBuilder(). build() rejects an empty bucket name or an absent policy,
 * and then the constructor copies both fields. Both setters route their arguments through
 * Validate.paramNotNull before storing them.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketPolicyRequest extends StratusRequest {

	private final String bucketName;

	private final Policy policy;

	/**
	 * Takes the builder's values without checking them; the required-field checks run in build()
	 * first.
	 */
	public  PutBucketPolicyRequest(BuilderImpl builder) {
		super(builder);
		this.bucketName = builder.bucketName;
		this.policy = builder.policy;
	}

	public String getBucketName() {
		return this.bucketName;
	}

	public Policy getPolicy() {
		return policy;
	}

	/**
	 * Returns a builder that already holds this request's bucket name, policy and inherited
	 * settings, so a changed copy can be built.
	 */
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}

	public static Builder builder() {
		return new BuilderImpl();
	}

	public interface Builder extends StratusRequest.Builder {

		Builder bucketName(String bucket);

		Builder policy(Policy policy);

		/**
		 * Narrows the return type to this Builder so policy and bucketName can still be chained
		 * after this call.
		 */
		@Override
		Builder organizationId(String id);

		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

		@Override
		PutBucketPolicyRequest build();
	}

	/**
	 * Public class, but with private constructors, so instances come only from builder() and
	 * toBuilder().
	 */
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

		private String bucketName;
		private Policy policy;

		private BuilderImpl() {
			super();
		}

		/**
		 * Copy path for toBuilder: the parent constructor receives the inherited settings and both
		 * fields are copied here.
		 */
		private BuilderImpl(PutBucketPolicyRequest putBucketPolicyRequest) {
			super(putBucketPolicyRequest);
			this.bucketName = putBucketPolicyRequest.bucketName;
			this.policy = putBucketPolicyRequest.policy;
		}

		@Override
		public Builder bucketName(String bucket) {
			this.bucketName = Validate.paramNotNull(bucket, "'bucket name'");
			return this;
		}

		@Override
		public Builder policy(Policy policy) {
			// The value goes through Validate.paramNotNull with the label 'policy', and its result
			// is stored.
			this.policy = Validate.paramNotNull(policy, "policy");;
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
		public PutBucketPolicyRequest build() {
			if (Strings.isEmpty(bucketName))
				throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
			// Needed even with the setter's check, because a builder on which policy() was never
			// called still holds null. The bucket name is checked first, so a builder missing both
			// reports the bucket name error.
			if (policy == null) {
				throw SdkLocalException.builder().message("'policy' is missing, but it is required").build();
			}
			return new PutBucketPolicyRequest(this);
		}

	}
}
