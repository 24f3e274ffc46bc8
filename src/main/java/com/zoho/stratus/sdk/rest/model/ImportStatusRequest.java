/*
 * An immutable request for one import task, identified by a bucket name and a task id on top of
 * StratusRequest's shared settings. BuilderImpl checks each id when it is set and again at build.
 * The overridden parent setters return this to keep the narrower Builder type in a chain.
 * toBuilder copies both ids and the parent's values into a fresh builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Asks for the state of an import task into a bucket.
 */
public class ImportStatusRequest extends StratusRequest {

    private final String bucketName;
    private final String taskId;

    protected ImportStatusRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.taskId = builder.taskId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getTaskId() {
        return taskId;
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
        Builder taskId(String taskId);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ImportStatusRequest build();
    }

    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String taskId;

        protected BuilderImpl() {
        }

        /**
         * Copy constructor for toBuilder: it reads the fields directly and skips the setters'
         * checks, which the model's values already passed.
         */
        protected BuilderImpl(ImportStatusRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.taskId = model.taskId;
        }

        @Override
        public Builder bucketName(String bucketName) {
            // A blank value is refused here; the build check covers a name that was never set.
            this.bucketName = Validate.paramNotBlank(bucketName, "bucketName");
            return this;
        }

        @Override
        public Builder taskId(String taskId) {
            this.taskId = Validate.paramNotBlank(taskId, "taskId");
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
        public ImportStatusRequest build() {
            // Both checks run before construction, so a builder with only one id set fails. For
            // example, with bucketName set but no taskId, build fails with the 'taskId' message.
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(taskId), "'taskId' cannot be empty");
            return new ImportStatusRequest(this);
        }
    }
}
