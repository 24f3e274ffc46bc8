/*
 * Describes a request to delete the lifecycle configuration of one bucket, carrying only a bucket
 * name on top of the shared StratusRequest fields. A caller gets a Builder from builder() or
 * toBuilder(), sets values with chained calls and calls build(). build() checks the bucket name
 * before it hands the builder to the constructor, which copies the name into a final field.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteLifecycleConfigurationRequest extends StratusRequest {

    private final String bucketName;

    /**
     * Takes the bucket name from the builder without checking it, because the check lives in
     * build(); super(builder) lets StratusRequest take over its own shared fields.
     */
    public DeleteLifecycleConfigurationRequest(DeleteLifecycleConfigurationRequest.BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    @Override
    public Builder toBuilder() {
        // Returns a builder seeded with this request's values, so a changed copy can be built
        // while this instance stays as it is.
        return new BuilderImpl(this);
    }

    public static DeleteLifecycleConfigurationRequest.Builder builder() {
        return new BuilderImpl();
    }


    /**
     * The inherited setters are redeclared with this Builder as return type, so a chain such as
     * organizationId(id).bucketName(name) still reaches bucketName.
     */
    public interface Builder extends StratusRequest.Builder{

        Builder bucketName(String bucket);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteLifecycleConfigurationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl
            implements DeleteLifecycleConfigurationRequest.Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        private BuilderImpl(DeleteLifecycleConfigurationRequest model) {
            super(model);
            bucketName = model.bucketName;

        }

        @Override
        public DeleteLifecycleConfigurationRequest.Builder bucketName(String bucket) {
            // Keeps the value returned by Validate.paramNotNull, which is given the label
            // 'bucketName' for its message.
            this.bucketName = Validate.paramNotNull(bucket, "'bucketName'");
            return this;
        }

        @Override
        public DeleteLifecycleConfigurationRequest.Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public DeleteLifecycleConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteLifecycleConfigurationRequest build() {
            // A builder from builder() on which bucketName was never called still holds null here,
            // and no request is created when Strings.isEmpty reports the name as empty.
            if (Strings.isEmpty(bucketName))
                throw new IllegalArgumentException("'bucket name' is missing, but it is required");
            return new DeleteLifecycleConfigurationRequest(this);
        }
    }
}
