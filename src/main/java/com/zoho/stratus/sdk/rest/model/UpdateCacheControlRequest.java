/*
 * Request model that sets cache-control on one object, identified by bucket and key, with an
 * optional version id. Every builder setter rejects null when called. The String overload of
 * cacheControl parses its text through CacheControl.of and then delegates to the typed setter, so
 * both paths store a CacheControl. build() uses Validate.state to require a non-empty bucket name,
 * a non-empty key and a cache-control value. versionId is not checked there and may stay null, so
 * the request may carry no version id. toBuilder copies every field, including the inherited
 * organization id and configuration.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class UpdateCacheControlRequest extends StratusRequest {

    private final String bucketName;
    private final String key;
    /**
     * May be null when the builder never set it, since build() does not require it.
     */
    private final String versionId;
    private final CacheControl cacheControl;

    public UpdateCacheControlRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.versionId = builder.versionId;
        this.cacheControl = builder.cacheControl;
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

    public CacheControl getCacheControl() { return cacheControl; }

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

        Builder versionId(String versionId);

        Builder cacheControl(CacheControl cacheControl);

        Builder cacheControl(String cacheControl);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        UpdateCacheControlRequest build();
    }

    /**
     * The class is public, but both constructors are private, so new builders come only from
     * builder() or toBuilder().
     */
    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String key;
        private String versionId;
        private CacheControl cacheControl;

        private BuilderImpl() {
        }

        /**
         * Copies all four fields directly, bypassing the setters, so a null versionId carries over
         * without tripping its null check.
         */
        private BuilderImpl(UpdateCacheControlRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.versionId = model.versionId;
            this.cacheControl = model.cacheControl;
        }

        @Override
        public Builder bucketName(String bucketName) {
            this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
            return this;
        }

        @Override
        public Builder key(String key) {
            // Null is rejected here, but an empty key only fails later in build().
            this.key = Validate.paramNotNull(key, "'key'");
            return this;
        }

        @Override
        public Builder versionId(String versionId) {
            // Null cannot be passed; to leave the version unset, simply do not call this setter.
            this.versionId = Validate.paramNotNull(versionId, "'versionId'");
            return this;
        }

        @Override
        public Builder cacheControl(CacheControl cacheControl) {
            this.cacheControl = Validate.paramNotNull(cacheControl, "'cache-control'");
            return this;
        }

        @Override
        public Builder cacheControl(String cacheControl) {
            // The text is checked for null before CacheControl.of parses it, and the parsed result
            // then goes through the typed setter's own null check.
            return cacheControl(CacheControl.of(Validate.paramNotNull(cacheControl, "'cache-control'")));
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
        public UpdateCacheControlRequest build() {
            // The setters block only null, so these checks catch fields that were never set and,
            // for the two strings, empty values.
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(key), "'key' cannot be empty");
            // Setters reject null, so this only fires when neither cacheControl overload was
            // called.
            Validate.state(cacheControl != null, "'cache-control' cannot be null");
            return new UpdateCacheControlRequest(this);
        }
    }
}
