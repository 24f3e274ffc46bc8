/*
 * Holds every setting for uploading one object: where it goes, its headers, storage class, expiry,
 * user metadata, encryption and client-portal values, and the content Source with its
 * compress-at-rest flag. Callers get a mutable BuilderImpl from builder() or toBuilder(), chain
 * setters that check each argument as it arrives, and call build(), which copies every builder
 * field into the final fields of a new request. Metadata is copied into a fresh LinkedHashMap at
 * each hand-off, so editing a builder after build() leaves an already built request unchanged. The
 * Source object itself is passed along by reference.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.io.ByteStreamSource;
import com.zoho.stratus.sdk.io.FileSource;
import com.zoho.stratus.sdk.io.Source;
import com.zoho.stratus.sdk.utils.Validate;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

@Immutable
public class PutObjectRequest extends StratusRequest
{
	private final String bucketName;
	private final String key;
	private final String contentType;
	private final String contentLanguage;
	private final CacheControl cacheControl;
	private final StorageClass storageClass;
	/**
	 * Long rather than long, so an expiry that was never set stays null and getExpiresAfter
	 * returns that null.
	 */
	private final Long expiresAfter;
	private final Source source;
	/**
	 * Always written together with source by the content setters, so it describes whichever
	 * content was set last.
	 */
	private final boolean compressAtRest;
	private final CompressionType compressType;
	private final boolean replaceExisting;
	/**
	 * A LinkedHashMap keeps the order in which metadata entries were first added.
	 */
	private final Map<String,String> userMetadata;
	private final boolean overwriteMetadata;
	private final boolean extractAndUpload;
	private final String destinationPath;
	private final SseCustomerEncryptionParams sseCustomerEncryptionParams;
	private final String clientPortalZaid;


	public PutObjectRequest(BuilderImpl builder)
	{
		super(builder);
		this.bucketName = builder.bucketName;
		this.key = builder.key;
		this.contentType = builder.contentType;
		this.contentLanguage = builder.contentLanguage;
		this.cacheControl = builder.cacheControl;
		this.storageClass = builder.storageClass;
		this.expiresAfter = builder.expiresAfter;
		this.source = builder.source;
		this.compressAtRest = builder.compressAtRest;
		this.compressType = builder.compressType;
		this.replaceExisting = builder.replaceExisting;
		this.overwriteMetadata = builder.overwriteMetadata;
		// Copied rather than shared, so later puts on the same builder do not reach this request.
		// The builder's map is never null, so this field is never null either.
		this.userMetadata = new LinkedHashMap<>(builder.metadata);
		this.extractAndUpload = builder.extractAndUpload;
		this.destinationPath = builder.destinationPath;
		this.sseCustomerEncryptionParams = builder.sseCustomerEncryptionParams;
		this.clientPortalZaid = builder.clientPortalZaid;
	}
	
	public String getBucketName()
	{
		return bucketName;
	}
	
	public String getKey()
	{
		return key;
	}

	public String getContentType()
	{
		return this.contentType;
	}
	
	public String getContentLanguage()
	{
		return this.contentLanguage;
	}
	
	public CacheControl getCacheControl()
	{
		return this.cacheControl;
	}
	
	public StorageClass getStorageClass()
	{
		return this.storageClass;
	}
	
	public Long getExpiresAfter()
	{
		return this.expiresAfter;
	}

	public Source getContentSource()
	{
		return this.source;
	}
	
	public boolean compressAtRest()
	{
		return this.compressAtRest;
	}
	
	/**
	 * Empty when compressType was never called. The compressAtRest flag is stored separately and
	 * is not derived from this value.
	 */
	public Optional<CompressionType> getCompressType()
	{
		return Optional.ofNullable(this.compressType);
	}

	public boolean replaceExisting()
	{
		return this.replaceExisting;
	}
	
	public Map<String,String> getUserMetadata()
	{
		return this.userMetadata;
	}

	public boolean hasUserMetadata()
	{
		// The null test cannot fail here because the constructor always creates a map, so in
		// practice this is true only when at least one entry exists.
		return this.userMetadata!=null && this.userMetadata.size()>0;
	}
	
	public boolean overwriteMetadata()
	{
		return overwriteMetadata;
	}
	
	public boolean extractAndUpload()
	{
		return this.extractAndUpload;
	}

	public String getDestinationPath()
	{
		return destinationPath;
	}
	public SseCustomerEncryptionParams getSseCustomerEncryptionParams()
	{
		return sseCustomerEncryptionParams;
	}

	public Optional<String> getClientPortalZaid()
	{
		// A null zaid, whether never set or cleared with withClientPortalZaid(null), becomes an
		// empty Optional.
		return Optional.ofNullable(clientPortalZaid);
	}

	@Override
	public Builder toBuilder()
	{
		// Seeds a builder with every current value, so a request can act as a template:
		// toBuilder().key("b.txt").build() gives a request that differs only in its key.
		return new BuilderImpl(this);
	}
	
	public static Builder builder()
	{
		return new BuilderImpl();
	}
	
	public interface Builder extends StratusRequest.Builder
	{
		Builder bucketName(String bucketName);
		Builder key(String key);
		Builder contentType(String contentType);
		Builder contentLanguage(String language);
		Builder cacheControl(CacheControl cacheControl);
		Builder cacheControl(String cacheControlStr);
		Builder expiresAfter(Long expiresAfter);
		Builder metadata(Map<String, String> metadata);
		Builder metadata(String metaKey, String metadataValue);
		Builder overwriteMetadata();
		Builder storageClass(StorageClass storageClass);
		Builder contentSource(Source cs, boolean compressAtRest);
		Builder contentBytes(byte[] content, boolean compressAtRest);
		Builder contentByteStream(InputStream sourceStream, boolean compressAtRest);
		Builder contentFile(File file, boolean compressAtRest);
		Builder compressType(CompressionType compressType);
		Builder extractAndUpload(boolean extractAndUpload);
		Builder destinationPath(String destinationPath);
		Builder replaceExisting();
		Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams);
		Builder withClientPortalZaid(String clientPortalZaid);

		@Override
		Builder organizationId(String id);
		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
		@Override
		PutObjectRequest build();
	}

	private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder
	{
		private String bucketName;
		private String key;
		private String contentType;
		private String contentLanguage;
		/**
		 * A request built without calling cacheControl still carries NO_CACHE rather than null.
		 */
		private CacheControl cacheControl = CacheControl.NO_CACHE;
		private StorageClass storageClass;
		private Long expiresAfter;
		private Source source;
		private Map<String,String> metadata=new LinkedHashMap<>();
		/**
		 * This flag and overwriteMetadata can only be switched on, through replaceExisting() and
		 * overwriteMetadata(). No setter turns them back off, and toBuilder carries a true value
		 * across.
		 */
		private boolean replaceExisting=false;
		private boolean overwriteMetadata=false;
		private boolean compressAtRest=false;
		private CompressionType compressType;
		private boolean extractAndUpload;
		private String destinationPath;
		private SseCustomerEncryptionParams sseCustomerEncryptionParams;
		private String clientPortalZaid;
		
		BuilderImpl()
		{
		}

		BuilderImpl(PutObjectRequest model)
		{
			super(model);
			this.bucketName = model.bucketName;
			this.key = model.key;
			this.contentType = model.contentType;
			this.contentLanguage = model.contentLanguage;
			this.cacheControl = model.cacheControl;
			this.storageClass = model.storageClass;
			this.expiresAfter = model.expiresAfter;
			// The same Source instance is referenced by the original request and the new builder;
			// it is not copied.
			this.source = model.source;
			this.compressAtRest = model.compressAtRest;
			this.replaceExisting = model.replaceExisting;
			// A fresh map, so metadata added through this builder leaves the model request's map
			// untouched.
			this.metadata = new LinkedHashMap<>(model.userMetadata);
			this.overwriteMetadata = model.overwriteMetadata;
			this.compressType = model.compressType;
			this.extractAndUpload = model.extractAndUpload;
			this.destinationPath = model.destinationPath;
			this.sseCustomerEncryptionParams = model.sseCustomerEncryptionParams;
			this.clientPortalZaid = model.clientPortalZaid;
		}
		
		@Override
		public Builder bucketName(String bucket)
		{
			// The value returned by Validate.paramNotBlank is what gets stored; the string
			// argument is the label for the check.
			this.bucketName = Validate.paramNotBlank(bucket, "bucketName");
			return this;
		}

		public Builder key(String key)
		{
			this.key = Validate.paramNotBlank(key, "objectKey");
			return this;
		}

		public Builder contentType(String contentType)
		{
			this.contentType = Validate.paramNotBlank(contentType, "content-type");
			return this;
		}
		
		public Builder contentLanguage(String language)
		{
			this.contentLanguage = Validate.paramNotNull(language, "'content-language'");
			return this;
		}
		
		public Builder cacheControl(CacheControl cacheControl)
		{
			this.cacheControl = Validate.paramNotNull(cacheControl, "'cache-control'");
			return this;
		}

		@Override
		public Builder cacheControl(String cacheControlStr)
		{
			// Converts the text with CacheControl.of and delegates to the typed overload, so both
			// overloads pass through the same null check before the field changes.
			return cacheControl(CacheControl.of(Validate.paramNotNull(cacheControlStr, "'cache-control'")));
		}

		public Builder expiresAfter(Long expiresAfter)
		{
			this.expiresAfter = Validate.isPositiveOrNull(expiresAfter, "'expires-after'");
			return this;
		}

		public Builder metadata(Map<String, String> metadata)
		{
			// Merges into the existing map rather than replacing it. For example,
			// metadata(Map.of("a","1")) followed by metadata("a","2") leaves a=2, still in the
			// first position, because LinkedHashMap keeps the original slot for an existing key.
			this.metadata.putAll(Validate.paramNotNull(metadata, "'metadata'"));
			return this;
		}

		public Builder metadata(String metaKey, String metadataValue)
		{
			// The key and the value are both checked before the put, so a rejected pair leaves the
			// map as it was.
			Validate.paramNotBlank(metaKey, "'metadata key'");
			Validate.paramNotBlank(metadataValue, "'metadata value'");
			this.metadata.put(metaKey, metadataValue);
			return this;
		}

		public Builder overwriteMetadata()
		{
			this.overwriteMetadata=true;
			return this;
		}
		
		public Builder storageClass(StorageClass storageClass)
		{
			this.storageClass = Validate.paramNotNull(storageClass, "'storage-class'");
			return this;
		}

		public Builder contentSource(Source cs, boolean compressAtRest)
		{
			// Every content setter overwrites both source and compressAtRest, so when several are
			// called only the last call counts.
			this.source = Validate.paramNotNull(cs,"'ContentSource'");
			this.compressAtRest = compressAtRest;
			return this;
		}

		public Builder contentBytes(byte[] content, boolean compressAtRest)
		{
			Validate.paramNotNull(content, "'content'");
			// The byte array is wrapped in a ByteStreamSource built with that builder's defaults;
			// no MD5 option is set.
			this.source = ByteStreamSource.builder().source(content).build();
			this.compressAtRest = compressAtRest;
			return this;
		}

		public Builder contentByteStream(InputStream sourceStream, boolean compressAtRest)
		{
			this.source = ByteStreamSource.builder().source(Validate.paramNotNull(sourceStream,"'source stream'")).build();
			this.compressAtRest = compressAtRest;
			return this;
		}

		public Builder contentFile(File file, boolean compressAtRest)
		{
			Validate.paramNotNull(file, "'content file'");
			// Files.isRegularFile follows symbolic links and returns false for a directory or a
			// missing path. Either case throws an SdkLocalException naming the absolute path
			// before any source is created.
			if(!Files.isRegularFile(file.toPath()))
				throw SdkLocalException.builder().message(file.getAbsolutePath() + " is not a regular file").build();
			
			// Of the content setters, only this one turns on MD5 checksum calculation for its
			// source.
			this.source = FileSource.builder(file).calculateMd5Checksum(true).build();
			this.compressAtRest = compressAtRest;
			return this;
		}

		public Builder compressType(CompressionType compressType)
		{
			// Null is refused here, so a compression type cannot be cleared once it is set;
			// leaving it unset keeps getCompressType empty.
			this.compressType = Validate.paramNotNull(compressType, "compress-Type");
			return this;
		}

		public Builder extractAndUpload(boolean extractAndUpload)
		{
			this.extractAndUpload = extractAndUpload;
			return this;
		}

		public Builder destinationPath(String destinationPath)
		{
			this.destinationPath = Validate.paramNotBlank(destinationPath, "destPath");
			return this;
		}

		public Builder replaceExisting()
		{
			this.replaceExisting = true;
			return this;
		}
		public Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams)
		{
			// There is no check here, so passing null clears a value that toBuilder copied in.
			this.sseCustomerEncryptionParams = sseCustomerEncryptionParams;
			return this;
		}
		public Builder withClientPortalZaid(String clientPortalZaid)
		{
			this.clientPortalZaid = clientPortalZaid;
			return this;
		}

		@Override
		public Builder organizationId(String id)
		{
			// Overridden only to narrow the return type, so chained calls keep the upload-specific
			// Builder.
			super.organizationId(id);
			return this;
		}

		@Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration)
		{
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}

		@Override
		public PutObjectRequest build()
		{
			// Builds with whatever has been set; all checks live in the individual setters.
			return new PutObjectRequest(this);
		}
	}
}
