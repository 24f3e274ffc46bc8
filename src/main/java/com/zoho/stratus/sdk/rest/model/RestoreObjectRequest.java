/*
 * Carries the parameters of a restore call for one object: the bucket, the object key, and an
 * optional version id and ttl, plus the organization and override settings kept by StratusRequest.
 * Callers get a Builder from builder() or toBuilder(), set the fields in any order, and call
 * build(). build() checks that bucket and key are present before the immutable request is created.
 * Getters read the values back, and the has methods tell whether the optional values were given.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class RestoreObjectRequest extends StratusRequest {
    private final String bucketName;
    private final String key;
    private final String versionId;
    private final String ttl;

    /**
     * Copies the builder's four values, and the super constructor takes the organization and
     * override settings from the same builder; the constructor itself checks nothing, so presence
     * of bucket and key is enforced only in build().
     */
    public RestoreObjectRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.versionId = builder.versionId;
        this.ttl = builder.ttl;
    }

    public static Builder builder() {
        return new BuilderImpl();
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
     * True only for a non-empty version id; null and "" both count as absent, so an empty id set
     * through the builder is treated like no id.
     */
    public boolean hasVersionId() {
        return Strings.notEmpty(versionId);
    }

    public String getTtl() {
        return ttl;
    }

    /**
     * Same test as hasVersionId; the ttl is kept as text and is not parsed or range-checked here.
     */
    public boolean hasTtl() {
        return Strings.notEmpty(ttl);
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        Builder key(String key);

        Builder versionId(String versionId);

        Builder ttl(String ttl);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        RestoreObjectRequest build();
    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String key;
        private String versionId;
        private String ttl;

        /**
         * Seeds every field from an existing request so that toBuilder() can change some values
         * and build a new request while the original stays unchanged.
         */
        public BuilderImpl(RestoreObjectRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.versionId = model.versionId;
            this.ttl = model.ttl;
        }

        public BuilderImpl() {
            super();
        }

        @Override
        public Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder bucketName(String bucket) {
            // A blank name is rejected as soon as it is set, and the value returned by Validate is
            // what gets stored.
            this.bucketName = Validate.paramNotBlank(bucket, "bucketName");
            return this;
        }

        @Override
        public Builder key(String key) {
            // The label passed to Validate is "objectKey", not "key", so that is the name that
            // appears in a failure for this setter.
            this.key = Validate.paramNotBlank(key, "objectKey");
            return this;
        }

        @Override
        public Builder versionId(String versionId) {
            this.versionId = versionId;
            return this;
        }

        @Override
        public Builder ttl(String ttl) {
            this.ttl = ttl;
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public RestoreObjectRequest build() {
            // These checks catch builders on which bucketName or key was never called, because the
            // setters validate only the values they actually receive.
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(key), "'key' cannot be empty");
            return new RestoreObjectRequest(this);
        }
    }
}
