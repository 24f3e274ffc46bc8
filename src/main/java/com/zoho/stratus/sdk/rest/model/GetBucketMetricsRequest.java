/*
 * Describes a call that fetches metrics for one bucket, optionally narrowed by a metrics type, and
 * it is assembled only through its fluent builder. builder() starts an empty builder, and
 * toBuilder() seeds a new builder with this request's values, so edits never reach the original.
 * The organization id and override configuration are stored by the shared StratusRequest builder.
 * Setters return the same builder for chaining. build() is the one place that enforces a bucket
 * name, so bucketName must be called before build, while metricsType may stay unset.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetBucketMetricsRequest extends StratusRequest {
    private final String bucketName;
    /**
     * Not checked in build(), so this may be null when the caller never set a type.
     */
    private final String metricsType;

    public GetBucketMetricsRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.metricsType = builder.metricsType;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getMetricsType() {
        return metricsType;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        @Override
        Builder organizationId(String name);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketMetricsRequest build();

        Builder metricsType(String metricsType);
    }

    private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;
        private String metricsType;

        private BuilderImpl() {
            super();
        }

        private BuilderImpl(GetBucketMetricsRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.metricsType = model.metricsType;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Only the null case is screened here through Validate.paramNotNull; the emptiness
            // check is left to build().
            this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
            return this;
        }

        @Override
        public Builder metricsType(String metricsType) {
            this.metricsType = Validate.paramNotNull(metricsType, "'metricsType'");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Overridden only to narrow the return type to this Builder, so chained calls keep
            // access to bucketName and metricsType.
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetBucketMetricsRequest build() {
            // Throws SdkLocalException instead of building; for example,
            // builder().metricsType(t).build() fails here because bucketName was never set.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketMetricsRequest(this);
        }
    }
}
