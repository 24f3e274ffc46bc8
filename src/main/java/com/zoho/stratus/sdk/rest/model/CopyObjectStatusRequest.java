/*
 * Asks for the progress of a copy that was run as a background task, naming the bucket, the object
 * key and the task response returned when the copy was started. build() accepts only a task whose
 * isSync() is false and raises an error for a sync task. toBuilder() copies all three fields into
 * a fresh builder so a variant can be derived.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.exceptions.BadRequestException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Objects;

public class CopyObjectStatusRequest extends StratusRequest {
    private final String bucketName;
    private final String key;
    /**
     * Task response from the earlier copy call; its task id is what distinguishes a pollable task
     * from a sync one.
     */
    private final CopyObjectTaskResponse task;

    public CopyObjectStatusRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.task = builder.task;
    }

    public String getBucketName() {
        return this.bucketName;
    }

    public String getKey() {
        return this.key;
    }

    public CopyObjectTaskResponse getTask() {
        return this.task;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        Builder key(String key);

        Builder task(CopyObjectTaskResponse task);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        CopyObjectStatusRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String key;
        private CopyObjectTaskResponse task;

        /**
         * Package-private, unlike the private constructors of the other builders here, so code in
         * this package can create builders directly.
         */
        BuilderImpl() {
            super();
        }

        BuilderImpl(CopyObjectStatusRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.task = model.task;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Validate.paramNotBlank screens the value when it is set; build() checks again
            // because a field that was never set is still null.
            this.bucketName = Validate.paramNotBlank(bucket, "bucketName");
            return this;
        }

        @Override
        public Builder key(String key) {
            this.key = Validate.paramNotBlank(key, "key");
            return this;
        }

        @Override
        public Builder task(CopyObjectTaskResponse task) {
            // A null task is screened here; build() repeats the check for a builder that never
            // called task().
            this.task = Validate.paramNotNull(task, "task");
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
        public CopyObjectStatusRequest build() {
            // Checks run in the order bucket, key, task, sync flag. Missing fields raise
            // IllegalArgumentException, while a sync task raises BadRequestException with status
            // 400.
            if (Strings.isEmpty(this.bucketName))
                throw new IllegalArgumentException("Bucket name not provided");
            if (Strings.isEmpty(this.key))
                throw new IllegalArgumentException("key name not provided");
            if (Objects.isNull(this.task))
                throw new IllegalArgumentException("task object not provided");
            // Example: a task built from a null or empty task_id has isSync() true, so build()
            // throws here even when the bucket and key are set.
            if (this.task.isSync())
                throw BadRequestException.builder().message("Cannot check status for synchronously processed jobs.").statusCode(400).build();

            return new CopyObjectStatusRequest(this);
        }
    }
}
