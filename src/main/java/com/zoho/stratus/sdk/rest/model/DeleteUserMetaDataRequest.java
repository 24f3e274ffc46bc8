/*
 * Describes a request that removes the user-defined metadata of one object, addressed by bucket,
 * key and an optional version, plus StratusRequest's organization and override settings. Each
 * setter runs its value through Validate.paramNotNull before storing it, and build() then checks
 * through Validate.state that bucket name and key satisfy Strings.notEmpty. The version is not
 * part of the build-time check, so a request may be built without one. toBuilder() produces a
 * builder holding the same three values so a request can be copied and adjusted.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteUserMetaDataRequest extends StratusRequest {

    private final String bucketName;
    private final String key;
    /**
     * Left null when versionId was never called on the builder.
     */
    private final String versionId;

    public DeleteUserMetaDataRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.versionId = builder.versionId;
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

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static DeleteUserMetaDataRequest.Builder builder() {
        return new DeleteUserMetaDataRequest.BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        Builder key(String key);

        Builder versionId(String versionId);

        @Override
        Builder organizationId(String orgId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteUserMetaDataRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;
        private String key;
        private String versionId;

        private BuilderImpl() {
        }

        /**
         * Hands the model to the parent builder via super(model), then copies the three location
         * fields, so toBuilder() starts from the request's current values.
         */
        private BuilderImpl(DeleteUserMetaDataRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.versionId = model.versionId;
        }

        @Override
        public Builder bucketName(String bucketName) {
            this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
            return this;
        }

        @Override
        public Builder key(String key) {
            this.key = Validate.paramNotNull(key, "'key'");
            return this;
        }

        @Override
        public Builder versionId(String versionId) {
            this.versionId = Validate.paramNotNull(versionId, "'versionId'");
            return this;
        }

        @Override
        public Builder organizationId(String orgId) {
            super.organizationId(orgId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteUserMetaDataRequest build() {
            // bucketName is checked before key, and versionId is not checked here at all.
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(key), "'key' cannot be empty");
            return new DeleteUserMetaDataRequest(this);
        }
    }
}
