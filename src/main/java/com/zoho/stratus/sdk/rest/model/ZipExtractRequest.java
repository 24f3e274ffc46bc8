/*
 * Request to extract a zip object, named by bucket and key, into a destination path, with a
 * compress flag and an optional compression type. Values are set through the Builder and copied
 * into final fields by the constructor, and toBuilder() copies them back so the request can be
 * changed and rebuilt. build() applies no checks, so any value whose setter was never called stays
 * at its default: null for the strings and the type, false for compress.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Optional;

@Immutable
public class ZipExtractRequest extends StratusRequest {
	private final String bucketName;
	private final String key;
	/**
	 * A plain boolean, so it is false whenever compress() was not called on the builder.
	 */
	private final boolean compress;
	private final String destinationPath;
	private final CompressionType compressType;
	
	public ZipExtractRequest(BuilderImpl builder) {
		super(builder);
		this.bucketName = builder.bucketName;
		this.key = builder.key;
		this.compress = builder.compress;
		this.destinationPath = builder.destinationPath;
		this.compressType = builder.compressType;
	}
	
	public String getBucketName() {
		return this.bucketName;
	}

	public String getKey() {
		return this.key;
	}
	
	public boolean getCompress() {
		return this.compress;
	}
	
	public String getDestinationPath() {
		return this.destinationPath;
	}
	
	/**
	 * Returns an empty Optional when compressType() was never called, since the field then stays
	 * null.
	 */
	public Optional<CompressionType> getCompressType() {
		return Optional.ofNullable(compressType);
	}
	
	@Override
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}
	
	/**
	 *@return A new builder.
	 */
	public static Builder builder() {
		return new BuilderImpl();
	}
	
	public interface Builder extends StratusRequest.Builder {
		
		Builder bucketName(String bucket);
		
		Builder key(String key);
		
		Builder compress(boolean compress);
		
		Builder destinationPath(String destPath);
		
		Builder compressType(CompressionType compressType);
		
		@Override
        Builder organizationId(String id);
		
		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);


		ZipExtractRequest build();

	}
	
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
		private String bucketName;
		private String key;
		private boolean compress;
		private String destinationPath;
		private CompressionType compressType;

		/**
		 * Package-private rather than private, so code in this package can also create builders
		 * directly.
		 */
		BuilderImpl() {
		}
		
		BuilderImpl(ZipExtractRequest model) {
			super(model);
			this.bucketName = model.bucketName;
			this.key = model.key;
			this.compress = model.compress;
			this.destinationPath = model.destinationPath;
			this.compressType = model.compressType;
		}

		@Override
		public Builder bucketName(String bucket) {
			// The bucket name and key use the blank check, whereas destinationPath and
			// compressType are checked only against null.
			this.bucketName = Validate.paramNotBlank(bucket, "bucketName");
			return this;
		}

		@Override
		public Builder key(String key) {
			this.key = Validate.paramNotBlank(key, "key");
			return this;
		}
		
		@Override
		public Builder compress(boolean compress) {
			this.compress = Validate.paramNotNull(compress, "compress");
			return this;
		}


		@Override
		public Builder destinationPath(String destPath) {
			this.destinationPath = Validate.paramNotNull(destPath, "destinationPath");
			return this;
		}

		@Override
		public Builder compressType(CompressionType compressType) {
			this.compressType = Validate.paramNotNull(compressType, "compress-Type"); 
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
		public ZipExtractRequest build() {
			// No required-field checks are made here; for example, a builder given only bucketName
			// produces a request whose key and destinationPath are null and whose compress is
			// false.
			return  new ZipExtractRequest(this);
		}
		
	}
	
}
