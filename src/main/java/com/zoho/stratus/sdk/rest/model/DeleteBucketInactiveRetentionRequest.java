/*
 * Request identifying the bucket whose inactive retention setting is to be deleted. Values flow
 * from builder() or toBuilder() into BuilderImpl, and the constructor then copies them into the
 * final bucketName field. A null name is refused as soon as it is set, and build() also refuses a
 * missing or empty name with SdkLocalException, so a built request always names a bucket.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteBucketInactiveRetentionRequest extends StratusRequest {

    private final String bucketName;

    public DeleteBucketInactiveRetentionRequest(BuilderImpl builder) {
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

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * The overriding methods narrow the return type so chained calls stay on this request's
     * Builder.
     */
    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteBucketInactiveRetentionRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        /**
         * super(model) restores the shared base state before the bucket name is copied, so the new
         * builder mirrors the source request.
         */
        private BuilderImpl(DeleteBucketInactiveRetentionRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // The organization id is stored by the base builder, not in this class.
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteBucketInactiveRetentionRequest build() {
            // An empty string set through bucketName passes the null check but stops here.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException
                        .builder()
                        .message("'bucket name' is missing, but it is required")
                        .build();
            }
            return new DeleteBucketInactiveRetentionRequest(this);
        }
    }
}
