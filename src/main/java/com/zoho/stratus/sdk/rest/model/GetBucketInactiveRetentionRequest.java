/*
 * Describes a request that reads a bucket's inactive-retention setting, carrying the bucket name
 * alongside StratusRequest's organization and override settings. Its builder follows a fixed
 * order: builder() or toBuilder() gives a fresh or copied builder, the fluent setters each return
 * the same builder, and build() checks the name before creating the request. The overrides of
 * organizationId and overrideConfiguration narrow the return type so chaining stays on this
 * Builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetBucketInactiveRetentionRequest extends StratusRequest {

    private final String bucketName;

    public GetBucketInactiveRetentionRequest(BuilderImpl builder) {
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

    public static GetBucketInactiveRetentionRequest.Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String orgId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketInactiveRetentionRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements GetBucketInactiveRetentionRequest.Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        private BuilderImpl(GetBucketInactiveRetentionRequest model) {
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
            // Delegates storage to the parent builder and returns this so the chain keeps the
            // GetBucketInactiveRetentionRequest.Builder type.
            super.organizationId(orgId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetBucketInactiveRetentionRequest build() {
            // Throws SdkLocalException when Strings.isEmpty(bucketName) is true, so calling
            // build() without ever setting a name fails here rather than producing a request.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketInactiveRetentionRequest(this);
        }
    }
}
