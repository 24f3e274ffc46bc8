/*
 * An immutable request that carries a bucket name and a CORS configuration, created through
 * BuilderImpl. BuilderImpl inherits organization-id and override-configuration handling from
 * StratusRequest. Its setters reject null at once through Validate.paramNotNull. build then
 * rejects an empty bucket name or a missing configuration with SdkLocalException, so it never
 * returns a request lacking either. toBuilder copies the current values into a new builder so that
 * modified copies can be made.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketCorsRequest extends StratusRequest {
	
	private final String bucketName;
	
	private final CORSConfiguration cors;
	
	public PutBucketCorsRequest(BuilderImpl builder) {
		super(builder);
		this.bucketName = builder.bucketName;
		this.cors = builder.cors;
	}
	
	public String getBucketName() {
		return bucketName;
	}
	
	public CORSConfiguration getCors() {
		return cors;
	}
	
	@Override
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}

	public static Builder builder() {
		return new BuilderImpl();
	}
	
	public interface Builder extends StratusRequest.Builder {

		Builder bucketName(String bucketName);
		
		Builder corsConfiguration(CORSConfiguration corsConfiguration);
		
		@Override
		Builder organizationId(String organizationId);

		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

		@Override
		PutBucketCorsRequest build();
		
	}
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
	
		private String bucketName;
		private CORSConfiguration cors;
		
		/**
		 * Copies both fields and, through super, the inherited settings; toBuilder uses it to
		 * start from an existing request.
		 */
		private BuilderImpl(PutBucketCorsRequest model) {
			super(model);
			this.bucketName = model.bucketName;
			this.cors = model.cors;
		}

		private BuilderImpl() {
		}
		
		@Override
		public Builder bucketName(String bucket) {
			// Null is rejected here, but an empty string passes and is caught only later, when
			// build calls Strings.isEmpty.
			this.bucketName = Validate.paramNotNull(bucket, "'bucket name'");
			return this;
		}
		
		@Override
		public Builder corsConfiguration(CORSConfiguration corsConfiguration) {
			this.cors = Validate.paramNotNull(corsConfiguration, "'cors configuration");
			return this;
		}
		
		/**
		 * The override returns this typed as the CORS Builder, so chaining after an inherited
		 * setter still offers bucketName and corsConfiguration.
		 */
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
		public PutBucketCorsRequest build() {
			// Checks run in order, so a request missing both values reports only the bucket name.
			if(Strings.isEmpty(this.bucketName)) {
				throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
			}
			if(this.cors == null) {
				throw SdkLocalException.builder().message("'cors configuration' is missing, but it is required").build();
			}
			return new PutBucketCorsRequest(this);
		}
		
		
	}
}
