/*
 * An immutable request naming one bucket, built through BuilderImpl on top of StratusRequest's
 * organization id and override configuration. The overriding setters call the parent's setter and
 * return this, so chains keep the narrower Builder type. toBuilder copies the bucket name and the
 * parent's values into a new builder, so changing the copy leaves the original untouched.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Asks whether a bucket exists, and for its details.
 */
public class HeadBucketRequest extends StratusRequest {

    private final String bucketName;

    protected HeadBucketRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucketName);

        /**
         * Redeclared only to narrow the return type, so organizationId can come anywhere in a
         * chain, before or after bucketName.
         */
        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        HeadBucketRequest build();
    }

    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;

        protected BuilderImpl() {
        }

        protected BuilderImpl(HeadBucketRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            // A blank name is refused as soon as it is set; build repeats a check to catch a
            // builder whose name was never set.
            this.bucketName = Validate.paramNotBlank(bucketName, "bucketName");
            return this;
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
        public HeadBucketRequest build() {
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            return new HeadBucketRequest(this);
        }
    }
}
