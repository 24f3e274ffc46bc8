/*
 * Immutable request that carries a bucket name, an object key and a task id, created through a
 * builder that checks each value as it is set and again in build. toBuilder copies the fields into
 * a fresh builder, so a variant can be made without touching the original. The builder passes
 * organization id and override configuration on to the StratusRequest base builder and returns
 * itself as this Builder type, so chained calls keep access to the three setters.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class ZipExtractStatusRequest extends StratusRequest {

    private final String bucketName;

    private final String key;

    private final String taskId;

    /**
     * Copies the builder's values as they stand; build runs its checks before calling here, but a
     * direct call with a BuilderImpl skips them.
     */
    public ZipExtractStatusRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.taskId = builder.taskId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getTaskId() {
        return taskId;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }


    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        Builder key(String key);

        Builder taskId(String taskId);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ZipExtractStatusRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private String key;

        private String taskId;

        BuilderImpl() {}

        BuilderImpl(ZipExtractStatusRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.taskId = model.taskId;
        }

        @Override
        public Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotBlank(bucket,"bucketName");
            return this;
        }

        @Override
        public Builder key(String key) {
            this.key = Validate.paramNotBlank(key,"key");
            return this;
        }

        @Override
        public Builder taskId(String taskId) {
            // Unlike the other two setters this uses paramNotNull, so an empty task id gets past
            // here and is left to the Strings.isEmpty check in build.
            this.taskId = Validate.paramNotNull(taskId,"taskId");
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
        public ZipExtractStatusRequest build() {
            // Checked in the order bucket, key, task id, so when several are missing the message
            // names the first; a field whose setter was never called still holds null here.
            if (Strings.isEmpty(bucketName)) {
                throw new IllegalArgumentException("Bucket name not provided");
            } else if (Strings.isEmpty(key)) {
                throw new IllegalArgumentException("key name not provided");
            } else if (Strings.isEmpty(taskId)) {
                throw new IllegalArgumentException("Task id not provided");
            }
            return new ZipExtractStatusRequest(this);
        }
    }
}
