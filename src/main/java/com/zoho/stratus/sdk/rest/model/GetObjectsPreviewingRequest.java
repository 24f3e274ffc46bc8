/*
 * Names the bucket for an object-preview listing call. The request is built through a builder that
 * holds only the bucket name plus the inherited organization id and override configuration, and
 * `build()` rejects an empty bucket name with `SdkLocalException`.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetObjectsPreviewingRequest extends StratusRequest {
    private final String bucketName;
    /**
     * Copies the bucket name from a builder that has already passed the empty-name check in
     * `build()`.
     */
    public GetObjectsPreviewingRequest(GetObjectsPreviewingRequest.BuilderImpl builder) {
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

    public static Builder builder() { return new BuilderImpl(); }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);
        @Override
        Builder organizationId(String id);
        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
        @Override
        GetObjectsPreviewingRequest build();
    }

    /**
     * Private, so code outside this class obtains it only as the `Builder` interface, from
     * `builder()` or `toBuilder()`.
     */
    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;

        private BuilderImpl() {
            super();
        }

        private BuilderImpl(GetObjectsPreviewingRequest model) {
            super(model);
            bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Stores the value returned by `Validate.paramNotNull`; emptiness is tested later in
            // `build()`, not here.
            bucketName = Validate.paramNotNull(bucket,"'bucket'");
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
        public GetObjectsPreviewingRequest build() {
            // Covers both a bucket that was never set, where the field is still null, and one set
            // to an empty string.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder()
                        .message("'bucket name' is missing, but it is required")
                        .build();
            }
            return new GetObjectsPreviewingRequest(this);
        }
    }
}
