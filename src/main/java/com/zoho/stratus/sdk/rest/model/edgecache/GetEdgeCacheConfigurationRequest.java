/*
 * Immutable request naming the bucket whose edge-cache configuration is to be read, plus the
 * organization and override settings held by StratusRequest. A builder from builder() or
 * toBuilder() collects values through chained setters. build() validates the bucket name and only
 * then calls the constructor, which copies the builder's fields into final ones.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetEdgeCacheConfigurationRequest extends StratusRequest {
    private final String bucketName;

    public GetEdgeCacheConfigurationRequest(GetEdgeCacheConfigurationRequest.BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    @Override
    public GetEdgeCacheConfigurationRequest.Builder toBuilder() {
        // Starts a builder from this request's current values, so a variant can be built without
        // touching this instance.
        return new GetEdgeCacheConfigurationRequest.BuilderImpl(this);
    }

    public static GetEdgeCacheConfigurationRequest.Builder builder() {
        return new GetEdgeCacheConfigurationRequest.BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        GetEdgeCacheConfigurationRequest.Builder bucketName(String bucketName);

        @Override
        GetEdgeCacheConfigurationRequest.Builder organizationId(String organizationId);

        @Override
        GetEdgeCacheConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetEdgeCacheConfigurationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements GetEdgeCacheConfigurationRequest.Builder {
        private String bucketName;

        private BuilderImpl() {
        }

        private BuilderImpl(GetEdgeCacheConfigurationRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public GetEdgeCacheConfigurationRequest.Builder bucketName(String bucketName) {
            // Null fails immediately with Validate's error. Emptiness is left for build() to
            // reject.
            Validate.paramNotNull(bucketName, "'bucketName'");
            this.bucketName = bucketName;
            return this;
        }

        @Override
        public GetEdgeCacheConfigurationRequest.Builder organizationId(String organizationId) {
            // Delegates storage to StratusRequest's builder and narrows the return type so
            // chaining stays on this builder.
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public GetEdgeCacheConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetEdgeCacheConfigurationRequest build() {
            // A missing or empty bucket name throws IllegalArgumentException here, so no request
            // without one is ever built.
            if (Strings.isEmpty(bucketName)) {
                throw new IllegalArgumentException("'bucket name' is missing, but it is required");
            }
            return new GetEdgeCacheConfigurationRequest(this);
        }
    }
}
