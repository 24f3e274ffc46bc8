/*
 * Request model naming the single bucket whose indexing is to be suspended, plus the inherited
 * organization id and override configuration. Instances come only from builder() or toBuilder(),
 * because BuilderImpl is private. The bucket setter rejects null as soon as it is called. build()
 * rejects a bucket name that was never set or is empty, throwing SdkLocalException.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class SuspendBucketIndexingRequest extends StratusRequest {

    private final String bucketName;

    /**
     * Public, but its parameter type is the private BuilderImpl, so outside code cannot call it
     * directly.
     */
    public SuspendBucketIndexingRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() { return this.bucketName; }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        SuspendBucketIndexingRequest build();
    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        /**
         * Used by toBuilder: super copies the organization id and configuration, then the bucket
         * name is copied here.
         */
        private BuilderImpl(SuspendBucketIndexingRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            // paramNotNull returns the value it checked, so the check and the assignment happen in
            // one step; an empty string still gets through.
            this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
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
        public SuspendBucketIndexingRequest build() {
            // Needed because the setter is optional to call, so bucketName may still be null here;
            // the empty case is also caught here.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new SuspendBucketIndexingRequest(this);
        }
    }
}
