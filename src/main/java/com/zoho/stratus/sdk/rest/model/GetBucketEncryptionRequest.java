/*
 * Describes a request that reads a bucket's encryption settings, holding the bucket name with
 * StratusRequest's organization and override settings. BuilderImpl is private, so code outside
 * this class can reach the public constructor only through builder() or toBuilder(), and the
 * returned Builder interface is the sole way to set values. build() rejects the request with
 * SdkLocalException when Strings.isEmpty(bucketName) is true, so builder-made requests carry a
 * name that check accepts.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetBucketEncryptionRequest extends StratusRequest {

    private final String bucketName;

    public GetBucketEncryptionRequest(BuilderImpl builder) {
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

    public static GetBucketEncryptionRequest.Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String orgId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketEncryptionRequest build();
    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private BuilderImpl() { }

        /**
         * Backs toBuilder(): super(model) hands the model to the parent builder, then the bucket
         * name is copied.
         */
        private BuilderImpl(GetBucketEncryptionRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            // The setter goes through Validate.paramNotNull; the empty check waits for build().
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
        public GetBucketEncryptionRequest build() {
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketEncryptionRequest(this);
        }
    }
}
