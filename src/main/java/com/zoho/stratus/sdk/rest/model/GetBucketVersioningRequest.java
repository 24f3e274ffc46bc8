/*
 * Represents a request for one bucket's versioning state, assembled through a private nested
 * builder reached via builder() or toBuilder(). toBuilder() copies the bucket name and inherited
 * base settings into a new builder, leaving this request as it was. Only the bucket name is
 * required, and that is enforced once, in build(). Callers may set fields in any order, as long as
 * bucketName comes before build().
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetBucketVersioningRequest extends StratusRequest {
    private final String bucketName;

    public GetBucketVersioningRequest(BuilderImpl builder) {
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
        GetBucketVersioningRequest build();

    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private BuilderImpl() {
            super();
        }

        /**
         * Copying through super(model) first keeps the organization id and override configuration
         * that StratusRequest holds.
         */
        private BuilderImpl(GetBucketVersioningRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Stores whatever Validate.paramNotNull hands back; an empty string is left to the
            // Strings.isEmpty check in build().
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
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetBucketVersioningRequest build() {
            // Throws SdkLocalException rather than returning a request that lacks its bucket.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketVersioningRequest(this);
        }
    }
}
