/*
 * Describes a request to read the lifecycle configuration of one bucket, holding just the bucket
 * name beside the shared StratusRequest fields. Values are collected through chained Builder calls
 * started by builder() or toBuilder(). build() verifies the bucket name and only then passes the
 * builder to the constructor, which stores the name in a final field.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetLifecycleConfigurationRequest extends StratusRequest {
    private final String bucketName;

    /**
     * Copies the bucket name as is, and super(builder) copies the shared fields; the name is
     * verified in build(), not here.
     */
    public GetLifecycleConfigurationRequest(GetLifecycleConfigurationRequest.BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    @Override
    public Builder toBuilder() {
        // Seeds a new builder with this request's values, so one field can be changed for a new
        // request without altering this one.
        return new BuilderImpl(this);
    }

    public static GetLifecycleConfigurationRequest.Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Overrides on the inherited setters narrow their return type to this Builder so that
     * bucketName stays reachable after them in a chain.
     */
    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucket);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetLifecycleConfigurationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl
            implements GetLifecycleConfigurationRequest.Builder {

        private String bucketName;

        private BuilderImpl() {
        }

        private BuilderImpl(GetLifecycleConfigurationRequest model) {
            super(model);
            this.bucketName = model.bucketName;

        }

        @Override
        public GetLifecycleConfigurationRequest.Builder bucketName(String bucket) {
            // Stores the result of Validate.paramNotNull for the given bucket, using 'bucketName'
            // as the label in its message.
            this.bucketName = Validate.paramNotNull(bucket, "'bucketName'");
            return this;
        }

        @Override
        public GetLifecycleConfigurationRequest.Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public GetLifecycleConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetLifecycleConfigurationRequest build() {
            // The name is still null if bucketName was never set on a fresh builder; build throws
            // IllegalArgumentException whenever Strings.isEmpty reports the name as empty.
            if (Strings.isEmpty(bucketName))
                throw new IllegalArgumentException("'bucket name' is missing, but it is required");
            return new GetLifecycleConfigurationRequest(this);
        }
    }
}
