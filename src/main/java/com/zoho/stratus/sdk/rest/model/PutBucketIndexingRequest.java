/*
 * Immutable request naming the bucket whose indexing setting is to be put, along with the
 * organization id and override configuration from StratusRequest. A Builder from builder() or
 * toBuilder() collects the values. build() refuses an empty bucket name and otherwise passes the
 * builder to the constructor, which copies the name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketIndexingRequest extends StratusRequest {

	private final String bucketName;

	/**
	 * Copies the name without checking it; because BuilderImpl is private, outside code reaches
	 * this only through build(), which checks it first.
	 */
	public PutBucketIndexingRequest(BuilderImpl builder) {
		super(builder);
		this.bucketName = builder.bucketName;
	}

	public String getBucketName() {
		return this.bucketName;
	}

	/**
	 * Gives a builder already holding this request's values, so a variant can be built without
	 * altering this final-field instance.
	 */
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}

	public static Builder builder() {
		return new BuilderImpl();
	}

	public interface Builder extends StratusRequest.Builder {

		Builder bucketName(String bucket);
		
		/**
		 * Narrows the return type to this Builder so bucketName can still be chained after this
		 * call.
		 */
		@Override
		Builder organizationId(String id);

		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

		@Override
		PutBucketIndexingRequest build();
	}

	private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

		private String bucketName;

		private BuilderImpl() {
			super();
		}

		/**
		 * Copy path for toBuilder: the parent constructor takes the inherited settings and the
		 * name is copied here.
		 */
		private BuilderImpl(PutBucketIndexingRequest putBucketIndexingRequest) {
			super(putBucketIndexingRequest);
			this.bucketName = putBucketIndexingRequest.bucketName;
		}

		@Override
		public Builder bucketName(String bucket) {
			// The argument goes through Validate.paramNotNull with the label 'bucket', and its
			// result is what gets stored.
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
		public PutBucketIndexingRequest build() {
			// An empty bucket name ends the build with an SdkLocalException, before any request is
			// created.
			if (Strings.isEmpty(bucketName))
				throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
			return new PutBucketIndexingRequest(this);
		}

	}

}
