/*
 * Carries the bucket name for a request that reads one bucket's policy, together with the
 * organization id and override configuration kept by StratusRequest. Instances come from build()
 * on the nested builder. toBuilder() seeds a new builder with this request's values, so a variant
 * can be made without touching the original. Setters chain by returning the builder, and build()
 * is where a missing bucket name becomes an SdkLocalException.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetBucketPolicyRequest extends StratusRequest {
    private final String bucketName;

    public GetBucketPolicyRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        @Override
        Builder organizationId(String name);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketPolicyRequest build();

    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private  BuilderImpl() {
            super();
        }

        private BuilderImpl(GetBucketPolicyRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Null is screened by Validate.paramNotNull when the value is set; the emptiness check
            // is left to build().
            this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            // Returns this rather than the parent builder, so callers keep the policy-specific
            // Builder type.
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetBucketPolicyRequest build() {
            // For example, a builder whose bucketName was never called fails here instead of
            // yielding a request with no bucket.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketPolicyRequest(this);
        }
    }
}
