/*
 * Describes the request that starts a multipart upload, giving the target bucket and key plus the
 * object metadata (type, language, length, cache control, content encoding with an optional
 * transcoding length, compress-at-rest, replace-existing and a customer encryption algorithm).
 * Values collect in a BuilderImpl whose setters validate them one by one, and build() then
 * requires a bucket name and key before copying everything into final fields. The builder starts
 * cache control and content encoding at fixed defaults, so they are never null unless toBuilder()
 * copies a null. Only the algorithm is carried here; the upload and complete requests carry full
 * SseCustomerEncryptionParams instead.
 */
package com.zoho.stratus.sdk.rest.model.multipart;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.CacheControl;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.EncryptionAlgorithm;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

@Immutable
public class MultipartInitializeRequest extends StratusRequest {
    private final String bucketName;
    private final String key;
    private final Long contentLength;
    private final String contentType;
    private final String contentLanguage;
    private final CacheControl cacheControl;
    private final ContentEncoding contentEncoding;
    /**
     * Set only through the two-argument contentEncoding setter, so it always travels with the
     * encoding it was given for.
     */
    private final Long transcodingLength;
    private final boolean compressAtRest;
    private final boolean replaceExisting;
    private final EncryptionAlgorithm sseCustomerAlgorithm;

    public MultipartInitializeRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.contentLength = builder.contentLength;
        this.contentType = builder.contentType;
        this.contentLanguage = builder.contentLanguage;
        this.cacheControl = builder.cacheControl;
        this.contentEncoding = builder.contentEncoding;
        this.transcodingLength = builder.transcodingLength;
        this.compressAtRest = builder.compressAtRest;
        this.replaceExisting = builder.replaceExisting;
        this.sseCustomerAlgorithm = builder.sseCustomerAlgorithm;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public CacheControl getCacheControl() {
        return cacheControl;
    }

    public ContentEncoding getContentEncoding() {
        return contentEncoding;
    }

    public Long getTranscodingLength() {
        return transcodingLength;
    }

    public boolean isCompressAtRest() {
        return compressAtRest;
    }

    public boolean replaceExisting() {
        return replaceExisting;
    }

    public EncryptionAlgorithm getSseCustomerAlgorithm() {
        return sseCustomerAlgorithm;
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

        Builder key(String key);

        Builder contentLength(Long contentLength);

        Builder contentType(String contentType);

        Builder contentLanguage(String contentLanguage);

        Builder cacheControl(CacheControl cacheControl);

        Builder cacheControl(String cacheControl);

        Builder contentEncoding(ContentEncoding contentEncoding);

        Builder contentEncoding(ContentEncoding contentEncoding, Long transcodingLength);

        Builder compressAtRest(boolean compressAtRest);

        Builder replaceExisting();

        Builder sseCustomerAlgorithm(EncryptionAlgorithm sseCustomerAlgorithm);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        MultipartInitializeRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String key;
        private Long contentLength;
        private String contentType;
        private String contentLanguage;
        /**
         * Defaults apply when the matching setter is never called: a request built with only a
         * bucket and key carries NO_CACHE and IDENTITY, and both flags false.
         */
        private CacheControl cacheControl = CacheControl.NO_CACHE;
        private ContentEncoding contentEncoding = ContentEncoding.IDENTITY;
        private Long transcodingLength;
        private boolean compressAtRest = false;
        private boolean replaceExisting = false;
        private EncryptionAlgorithm sseCustomerAlgorithm;

        /**
         * Private, so callers obtain a builder only through builder() or toBuilder().
         */
        private BuilderImpl() {}

        private BuilderImpl(MultipartInitializeRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.contentLength = model.contentLength;
            this.contentType = model.contentType;
            this.contentLanguage = model.contentLanguage;
            this.cacheControl = model.cacheControl;
            this.contentEncoding = model.contentEncoding;
            this.transcodingLength = model.transcodingLength;
            this.compressAtRest = model.compressAtRest;
            this.replaceExisting = model.replaceExisting;
            this.sseCustomerAlgorithm = model.sseCustomerAlgorithm;
        }

        @Override
        public Builder bucketName(String bucketName) {
            // The bucket name is checked for blankness here, while key() below checks only for
            // null, so the two setters accept different inputs.
            this.bucketName = Validate.paramNotBlank(bucketName, "bucketName");
            return this;
        }

        @Override
        public Builder key(String key) {
            // Only a null check happens here. An empty key gets past this setter and is caught by
            // the Strings.notEmpty check in build().
            this.key = Validate.paramNotNull(key, "' key'");
            return this;
        }

        @Override
        public Builder contentLength(Long contentLength) {
            // Stored without validation. Null is accepted, and the value is not compared with any
            // transcoding length.
            this.contentLength = contentLength;
            return this;
        }

        @Override
        public Builder contentType(String contentType) {
            this.contentType = Validate.paramNotBlank(contentType, "content-type");
            return this;
        }

        @Override
        public Builder contentLanguage(String contentLanguage) {
            this.contentLanguage = Validate.paramNotNull(contentLanguage, "'content-language'");
            return this;
        }

        @Override
        public Builder cacheControl(CacheControl cacheControl) {
            this.cacheControl = Validate.paramNotNull(cacheControl, "'cache-control'");
            return this;
        }

        @Override
        public Builder cacheControl(String cacheControl) {
            // Converts the text with CacheControl.of and hands it to the typed overload, so both
            // forms end in the same field and the same null check.
            return cacheControl(CacheControl.of(Validate.paramNotNull(cacheControl, "'cache-control'")));
        }

        @Override
        public Builder compressAtRest(boolean compressAtRest) {
            this.compressAtRest = compressAtRest;
            return this;
        }

        @Override
        public Builder contentEncoding(ContentEncoding contentEncoding) {
            // Passes null as the transcoding length, which overwrites any length set by an earlier
            // call. For example, contentEncoding(enc, 2048L) followed by contentEncoding(enc)
            // leaves transcodingLength null.
            return contentEncoding(contentEncoding, null);
        }

        @Override
        public Builder contentEncoding(ContentEncoding contentEncoding, Long transcodingLength) {
            this.contentEncoding = Validate.paramNotNull(contentEncoding, "'content-encoding'");
            // Validate.isPositiveOrNull checks the length, and the result is stored alongside the
            // encoding in the same call.
            this.transcodingLength = Validate.isPositiveOrNull(transcodingLength, "'transcoding-length'");
            return this;
        }

        @Override
        public Builder replaceExisting() {
            this.replaceExisting = true;
            return this;
        }

        @Override
        public Builder sseCustomerAlgorithm(EncryptionAlgorithm sseCustomerAlgorithm) {
            // Not validated, so null clears an algorithm set earlier.
            this.sseCustomerAlgorithm = sseCustomerAlgorithm;
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public MultipartInitializeRequest build() {
            // These checks run only at build time, because a fresh builder has null bucketName and
            // key. Calling build() before bucketName() and key() reaches them with those nulls,
            // and Validate.state receives the result of Strings.notEmpty together with the message
            // shown.
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(key), "'key' cannot be empty");
            return new MultipartInitializeRequest(this);
        }
    }
}
