/*
 * Names the bucket for a previewing request, alongside the organization id and override
 * configuration inherited from StratusRequest. The builder refuses a null bucket when it is set.
 * build() then refuses any bucket name that Strings.isEmpty reports as empty, throwing an
 * SdkLocalException before construction. A built instance therefore always carries a bucket name
 * that passed that test.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutObjectsPreviewingRequest extends StratusRequest {

    private final String bucketName;

    public PutObjectsPreviewingRequest(BuilderImpl builder)
    {
        super(builder);
        this.bucketName = builder.bucketName;
    }
    public String getBucketName() { return bucketName; }

    @Override
    public Builder toBuilder(){ return new BuilderImpl(this);
    }
    public static Builder builder(){ return new BuilderImpl(); }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        PutObjectsPreviewingRequest build();
    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder
    {
        private String bucketName;

        private BuilderImpl(){ }

        /**
         * Used by toBuilder; the base constructor copies the inherited fields.
         */
        private BuilderImpl(PutObjectsPreviewingRequest model)
        {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Only null is refused here. An empty string gets through and is caught later by
            // build().
            this.bucketName = Validate.paramNotNull(bucket,"'bucket'");
            return this;
        }
        @Override
        public Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }
        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }
        @Override
        public PutObjectsPreviewingRequest build() {
            // The check sits at build time because callers need not call bucketName at all, so
            // this is the one place the bucket name is required.
            if(Strings.isEmpty(bucketName)) throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            return new PutObjectsPreviewingRequest(this);
        }
    }
}
