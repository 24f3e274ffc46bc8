/*
 * Describes a request that reads a bucket's CORS configuration, carrying only the bucket name plus
 * StratusRequest's organization and override settings. The class is final and its builder's
 * constructors are private, so new builders come only from builder() or toBuilder(). build()
 * throws SdkLocalException whenever Strings.isEmpty(bucketName) is true.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public final class GetBucketCorsRequest extends StratusRequest {

    private final String bucketName;

    /**
     * Copies the name without checking it; the emptiness check lives only in build().
     */
    public GetBucketCorsRequest(BuilderImpl builder) {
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

    public static GetBucketCorsRequest.Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String orgId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketCorsRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        /**
         * Copy constructor behind toBuilder(): super(model) hands the model to the parent builder,
         * then the bucket name is carried over.
         */
        private BuilderImpl(GetBucketCorsRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            // Validate.paramNotNull guards the setter under the label 'bucket'; an unset name is
            // still caught later by build().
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
        public GetBucketCorsRequest build() {
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketCorsRequest(this);
        }
    }
}
