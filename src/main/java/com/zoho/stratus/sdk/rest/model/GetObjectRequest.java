/*
 * Describes one object download as an immutable value that is assembled only through a builder.
 * Callers obtain a `Builder` from `builder()` or `toBuilder()`, chain setters that store fields on
 * `BuilderImpl`, and call `build()`. `build()` refuses an empty bucket name or key and then hands
 * the builder to the protected constructor, which copies every field into final fields. Apart from
 * the bucket and key, every setting is optional: unset strings and the `Instant` stay null, and
 * `retrieveMetadata` stays false. `toBuilder()` reverses the path, so a modified copy can be built
 * while the original stays untouched.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.time.Instant;
import java.util.Optional;

@Immutable
public class GetObjectRequest extends StratusRequest {
    private final String bucketName;
    private final String key;
    private final String versionId;
    private final String responseCacheControl;
    private final String responseContentDisposition;
    private final String responseContentLanguage;
    private final String responseContentType;
    private final String acceptEncoding;
    private final String clientPortalZaid;
    /**
     * A primitive flag, so it reads false whenever `retrieveUserMetadata` was never called on the
     * builder.
     */
    private final boolean retrieveMetadata;
    private final String ifNoneMatch;
    private final Instant ifModifiedSince;
    /**
     * Kept as the caller's raw string; nothing in this class parses or checks the range syntax.
     */
    private final String range;
    private final SseCustomerEncryptionParams sseCustomerEncryptionParams;

    /**
     * Reached through `BuilderImpl.build()` after the bucket and key checks; note that the
     * builder's `objectKey` field lands in `key` here.
     */
    protected GetObjectRequest(GetObjectRequest.BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.objectKey;
        this.versionId = builder.versionId;
        this.retrieveMetadata = builder.retrieveMetadata;
        this.ifNoneMatch = builder.ifNoneMatch;
        this.ifModifiedSince = builder.ifModifiedSince;
        this.range = builder.range;
        this.responseContentType = builder.responseContentType;
        this.responseContentLanguage = builder.responseContentLanguage;
        this.responseCacheControl = builder.responseCacheControl;
        this.responseContentDisposition = builder.responseContentDisposition;
        this.acceptEncoding = builder.acceptEncoding;
        this.sseCustomerEncryptionParams = builder.sseCustomerEncryptionParams;
        this.clientPortalZaid = builder.clientPortalZaid;
    }


    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getVersionId() {
        return versionId;
    }

    /**
     * The getter has no `get` prefix, and the builder sets this value through
     * `retrieveUserMetadata`.
     */
    public boolean retrieveMetadata() {
        return retrieveMetadata;
    }

    public String getIfNoneMatch() {
        return ifNoneMatch;
    }

    public Instant getIfModifiedSince() {
        return ifModifiedSince;
    }

    public String getRange() {
        return range;
    }

    public String getResponseCacheControl() {
        return responseCacheControl;
    }

    public String getResponseContentDisposition() {
        return responseContentDisposition;
    }

    public String getResponseContentLanguage() {
        return responseContentLanguage;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public String getAcceptEncoding() {
        return acceptEncoding;
    }

    public SseCustomerEncryptionParams getSseCustomerEncryptionParams() {
        return sseCustomerEncryptionParams;
    }

    /**
     * The builder stores this value without a null check, so an unset or null id comes back as
     * `Optional.empty()` instead of null.
     */
    public Optional<String> getClientPortalZaid() {
        return Optional.ofNullable(clientPortalZaid);
    }

    /**
     * The copy constructor carries over the base request state and every field declared here, so
     * building the returned builder unchanged gives an equal set of values.
     */
    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }


    /**
     * The inherited `organizationId`, `overrideConfiguration` and `build` are declared again with
     * narrower return types, so a chain that starts with them stays typed to this builder and ends
     * in a `GetObjectRequest`.
     */
    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);
        Builder key(String key);
        Builder versionId(String id);
        Builder retrieveUserMetadata(boolean retrieveMetadata);
        Builder ifNoneMatch(String ifNoneMatch);
        Builder ifModifiedSince(Instant ifModifiedSince);
        Builder range(String range);
        Builder responseCacheControl(String responseCacheControl);
        Builder responseContentDisposition(String responseContentDisposition);
        Builder responseContentLanguage(String responseContentLanguage);
        Builder responseContentType(String responseContentType);
        Builder acceptEncoding(String acceptEncoding);
        Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams);
        Builder withClientPortalZaid(String clientPortalZaid);
        @Override
        Builder organizationId(String id);
        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
        @Override
        GetObjectRequest build();
    }

    /**
     * A mutable holder whose fields and constructors are protected, so subclasses can extend it;
     * the request copies the state out of it at `build()`.
     */
    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        protected String bucketName;
        protected String objectKey;
        protected String versionId;
        protected boolean retrieveMetadata;
        protected String ifNoneMatch;
        protected Instant ifModifiedSince;
        protected String range;
        protected String responseCacheControl;
        protected String responseContentDisposition;
        protected String responseContentLanguage;
        protected String responseContentType;
        protected String acceptEncoding;
        protected SseCustomerEncryptionParams sseCustomerEncryptionParams;
        protected String clientPortalZaid;

        protected BuilderImpl() {
            super();
        }

        /**
         * Copies the fields of an existing request back into mutable form; `super(model)` restores
         * the base request state first.
         */
        protected BuilderImpl(GetObjectRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.objectKey = model.key;
            this.versionId = model.versionId;
            this.retrieveMetadata = model.retrieveMetadata;
            this.ifNoneMatch = model.ifNoneMatch;
            this.ifModifiedSince = model.ifModifiedSince;
            this.range = model.range;
            this.responseContentType = model.responseContentType;
            this.responseContentLanguage = model.responseContentLanguage;
            this.responseCacheControl = model.responseCacheControl;
            this.responseContentDisposition = model.responseContentDisposition;
            this.acceptEncoding = model.acceptEncoding;
            this.sseCustomerEncryptionParams = model.sseCustomerEncryptionParams;
            this.clientPortalZaid = model.clientPortalZaid;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Most setters pass the argument through `Validate.paramNotNull`, labelled with the
            // parameter name, and store what it returns. `retrieveUserMetadata`,
            // `sseCustomerEncryptionParams` and `withClientPortalZaid` store their argument
            // directly.
            bucketName = Validate.paramNotNull(bucket, "'bucket'");
            return this;
        }

        @Override
        public Builder key(String key) {
            objectKey = Validate.paramNotNull(key, "'key'");
            return this;
        }

        @Override
        public Builder versionId(String id) {
            versionId = Validate.paramNotNull(id, "'versionId'");
            return this;
        }

        @Override
        public Builder retrieveUserMetadata(boolean metadata) {
            retrieveMetadata = metadata;
            return this;
        }

        @Override
        public Builder ifNoneMatch(String ifNoneMatch) {
            // The validation labels use header-style names such as 'if-none-match' rather than the
            // Java parameter names.
            this.ifNoneMatch = Validate.paramNotNull(ifNoneMatch, "'if-none-match'");
            return this;
        }

        @Override
        public Builder ifModifiedSince(Instant ifModifiedSince) {
            this.ifModifiedSince = Validate.paramNotNull(ifModifiedSince, "'if-modified-since'");
            return this;
        }

        @Override
        public Builder range(String range) {
            this.range = Validate.paramNotNull(range, "'range'");
            return this;
        }

        @Override
        public Builder responseCacheControl(String responseCacheControl) {
            this.responseCacheControl = Validate.paramNotNull(responseCacheControl, "'response-cache-control'");
            return this;
        }

        @Override
        public Builder responseContentDisposition(String responseContentDisposition) {
            this.responseContentDisposition = Validate.paramNotNull(responseContentDisposition, "'response-content-disposition'");
            return this;
        }

        @Override
        public Builder responseContentLanguage(String responseContentLanguage) {
            this.responseContentLanguage = Validate.paramNotNull(responseContentLanguage, "'response-content-language'");
            return this;
        }

        @Override
        public Builder responseContentType(String responseContentType) {
            this.responseContentType = Validate.paramNotNull(responseContentType, "'response-content-type'");
            return this;
        }

        @Override
        public Builder acceptEncoding(String acceptEncoding) {
            this.acceptEncoding = Validate.paramNotNull(acceptEncoding, "'accept-encoding'");
            return this;
        }

        @Override
        public Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams) {
            // No validation happens here, so null may be stored, and the request getter returns it
            // unwrapped.
            this.sseCustomerEncryptionParams = sseCustomerEncryptionParams;
            return this;
        }
        @Override
        public Builder withClientPortalZaid(String clientPortalZaid) {
            // Null is kept as given; `getClientPortalZaid` later turns it into an empty Optional.
            this.clientPortalZaid = clientPortalZaid;
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            // Delegates storage to the base builder and returns `this` so that the chain keeps
            // this interface's type.
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetObjectRequest build() {
            // The bucket is checked before the key, so when both are missing the bucket message is
            // the one reported. No other field is required.
            Validate.state(Strings.notEmpty(bucketName),"'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(objectKey),"'key' cannot be empty");
            return new GetObjectRequest(this);
        }
    }
}
