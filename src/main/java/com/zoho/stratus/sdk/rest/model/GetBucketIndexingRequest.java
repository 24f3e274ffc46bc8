/*
 * Describes a request that reads a bucket's indexing setting, carrying the bucket name plus
 * StratusRequest's organization and override settings. Because BuilderImpl is private, outside
 * code cannot call the public constructor directly and must use builder() or toBuilder(), both of
 * which return the Builder interface. build() is the one point where the name is checked and the
 * request is created.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetBucketIndexingRequest extends StratusRequest {

    private final String bucketName;

    public GetBucketIndexingRequest(BuilderImpl builder) {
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

    public static GetBucketIndexingRequest.Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String orgId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketIndexingRequest build();
    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements GetBucketIndexingRequest.Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        /**
         * Backs toBuilder(): super(model) hands the model to the parent builder, then the bucket
         * name is copied, so a changed copy can be built.
         */
        private BuilderImpl(GetBucketIndexingRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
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
        public GetBucketIndexingRequest build() {
            // Throws SdkLocalException when Strings.isEmpty(bucketName) is true; the setter's
            // Validate.paramNotNull call does not cover a builder whose name was never set.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketIndexingRequest(this);
        }
    }
}
