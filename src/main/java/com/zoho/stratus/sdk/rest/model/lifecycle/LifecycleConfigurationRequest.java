/*
 * Describes a request that sets a bucket's lifecycle configuration, carrying the bucket name and a
 * LifecycleConfiguration beside the shared StratusRequest fields. A Builder from builder() or
 * toBuilder() collects both values through chained setters. build() checks them before the
 * constructor copies them into final fields. The configuration is held by reference, so changes
 * made to that object after build() are seen by the request.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class LifecycleConfigurationRequest extends StratusRequest {
    private final String bucketName;
    private final LifecycleConfiguration lifecycleConfiguration;


    /**
     * Copies both values from the builder without checking them; the checks run in build().
     */
    public LifecycleConfigurationRequest(LifecycleConfigurationRequest.BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.lifecycleConfiguration = builder.lifecycleConfiguration;
    }

    @Override
    public Builder toBuilder() {
        // The new builder refers to the same LifecycleConfiguration instance, so editing that
        // object through either one affects both.
        return new BuilderImpl(this);
    }

    public static LifecycleConfigurationRequest.Builder builder() {
        return new BuilderImpl();
    }

    public String getBucketName() {
        return bucketName;
    }

    public LifecycleConfiguration getLifecycleConfiguration() {
        return lifecycleConfiguration;
    }

    /**
     * The redeclared organizationId and overrideConfiguration return this Builder, so bucketName
     * and lifecycleConfiguration can still follow them in a chain.
     */
    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucket);

        Builder lifecycleConfiguration(LifecycleConfiguration lifecycleConfiguration);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        LifecycleConfigurationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl
            implements LifecycleConfigurationRequest.Builder {

        private String bucketName;
        private LifecycleConfiguration lifecycleConfiguration;

        private BuilderImpl() {
        }

        private BuilderImpl(LifecycleConfigurationRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.lifecycleConfiguration = model.lifecycleConfiguration;
        }

        @Override
        public LifecycleConfigurationRequest.Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotNull(bucket, "'bucketName'");
            return this;
        }

        @Override
        public LifecycleConfigurationRequest.Builder lifecycleConfiguration(LifecycleConfiguration lifecycleConfiguration) {
            // Keeps the value that Validate.paramNotNull returns for the argument, labelled
            // lifecycle configuration for its message.
            this.lifecycleConfiguration = Validate.paramNotNull(lifecycleConfiguration, "lifecycle configuration");
            return this;
        }

        @Override
        public LifecycleConfigurationRequest.Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public LifecycleConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public LifecycleConfigurationRequest build() {
            // The bucket is checked first, so when both values are missing the caller gets the
            // IllegalArgumentException for the bucket, not the SdkLocalException below.
            if (Strings.isEmpty(bucketName))
                throw new IllegalArgumentException("'bucket name' is missing, but it is required");
            // A missing configuration is reported as SdkLocalException made through its own
            // builder, a different exception type from the one the bucket check throws.
            if (lifecycleConfiguration == null)
                throw SdkLocalException.builder().message("'lifecycle configuration' is not provided").build();

            return new LifecycleConfigurationRequest(this);
        }
    }
}
