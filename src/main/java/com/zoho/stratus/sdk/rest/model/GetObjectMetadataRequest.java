/*
 * Identifies one object, by bucket name and key, for a metadata lookup, along with the base
 * settings kept by StratusRequest. The nested builder checks each value as it is set, through
 * Validate.paramNotBlank, and build() adds no further check. So a request built without calling
 * bucketName or key carries null in that field, and callers must set both before build().
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class GetObjectMetadataRequest extends StratusRequest {
    private final String bucketName;
    private final String key;

    public GetObjectMetadataRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        Builder key(String key);

        @Override
        Builder organizationId(String name);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetObjectMetadataRequest build();
    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;
        private String key;

        BuilderImpl() {
            super();
        }

        /**
         * super(model) copies the inherited base settings, then both object fields are carried
         * over for editing.
         */
        BuilderImpl(GetObjectMetadataRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Validated with Validate.paramNotBlank, which is the only check on this field because
            // build() has none.
            this.bucketName = Validate.paramNotBlank(bucket, "bucketName");
            return this;
        }

        @Override
        public Builder key(String key) {
            this.key = Validate.paramNotBlank(key, "objectKey");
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
        public GetObjectMetadataRequest build() {
            // Does not verify that bucketName or key were ever set.
            return new GetObjectMetadataRequest(this);
        }
    }
}
