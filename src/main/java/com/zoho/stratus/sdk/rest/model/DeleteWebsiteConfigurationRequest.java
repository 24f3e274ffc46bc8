/*
 * Describes a request that deletes the website configuration of a bucket, carrying the bucket name
 * with StratusRequest's organization and override settings. Values enter through builder() or
 * toBuilder(), and build() is the single gate: it throws SdkLocalException when
 * Strings.isEmpty(bucketName) is true, so a request made through the builder carries a name that
 * check accepts.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteWebsiteConfigurationRequest extends StratusRequest {

    private final String bucketName;

    public DeleteWebsiteConfigurationRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static DeleteWebsiteConfigurationRequest.Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String orgId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteWebsiteConfigurationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements DeleteWebsiteConfigurationRequest.Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        /**
         * Used by toBuilder(): the model goes to the parent builder through super(model), then the
         * bucket name is copied.
         */
        private BuilderImpl(DeleteWebsiteConfigurationRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            // The setter passes the name through Validate.paramNotNull under the label 'bucket',
            // while build() performs the emptiness check, so a builder whose setter was never
            // called still reaches build() and fails there.
            this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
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
        public DeleteWebsiteConfigurationRequest build() {
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new DeleteWebsiteConfigurationRequest(this);
        }
    }
}
