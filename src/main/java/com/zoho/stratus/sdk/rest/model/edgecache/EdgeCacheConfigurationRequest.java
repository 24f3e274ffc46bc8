/*
 * Immutable request carrying a bucket name and the edge-cache settings to apply to it, created
 * only through its builder. build() checks that the bucket name and each required nested part of
 * the configuration are present, and throws before any request exists if one is missing. It also
 * normalizes the caching regions when their type is all. The configuration is held by reference,
 * not copied. That normalization therefore changes the caller's object, and later changes to that
 * object show through the built request.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class EdgeCacheConfigurationRequest extends StratusRequest {
    private final String bucketName;
    private final EdgeCacheConfiguration edgeCacheConfiguration;

    public EdgeCacheConfigurationRequest(EdgeCacheConfigurationRequest.BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.edgeCacheConfiguration = builder.edgeCacheConfiguration;
    }


    @Override
    public EdgeCacheConfigurationRequest.Builder toBuilder() {
        // Copies both fields into a new builder. The configuration object is shared with this
        // request, not cloned.
        return new EdgeCacheConfigurationRequest.BuilderImpl(this);
    }

    public static EdgeCacheConfigurationRequest.Builder builder() {
        return new EdgeCacheConfigurationRequest.BuilderImpl();
    }

    public String getBucketName() {
        return bucketName;
    }

    public EdgeCacheConfiguration getEdgeCacheConfiguration() {
        return edgeCacheConfiguration;
    }

    public interface Builder extends StratusRequest.Builder {
        EdgeCacheConfigurationRequest.Builder bucketName(String bucketName);

        EdgeCacheConfigurationRequest.Builder edgeCacheConfiguration(EdgeCacheConfiguration edgecacheConfiguration);

        @Override
        EdgeCacheConfigurationRequest.Builder organizationId(String organizationId);

        @Override
        EdgeCacheConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        EdgeCacheConfigurationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements EdgeCacheConfigurationRequest.Builder {
        private String bucketName;
        private EdgeCacheConfiguration edgeCacheConfiguration;

        private BuilderImpl() {
        }

        private BuilderImpl(EdgeCacheConfigurationRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.edgeCacheConfiguration = model.edgeCacheConfiguration;
        }

        @Override
        public EdgeCacheConfigurationRequest.Builder bucketName(String bucketName) {
            Validate.paramNotNull(bucketName, "'bucketName'");
            this.bucketName = bucketName;
            return this;
        }

        @Override
        public EdgeCacheConfigurationRequest.Builder edgeCacheConfiguration(EdgeCacheConfiguration edgecacheConfiguration) {
            // Null is rejected here, but a builder that never calls this method still reaches
            // build() with null, which build() then rejects.
            Validate.paramNotNull(edgecacheConfiguration, "edge-cache configuration");
            this.edgeCacheConfiguration = edgecacheConfiguration;
            return this;
        }

        @Override
        public EdgeCacheConfigurationRequest.Builder organizationId(String organizationId) {
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public EdgeCacheConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public EdgeCacheConfigurationRequest build() {
            if (Strings.isEmpty(bucketName)) {
                throw new IllegalArgumentException("'bucket name' is missing, but it is required");
            }

            // Checks run from the outer object inward, so each getter is called only on an object
            // already proven non-null. For example, a configuration with no caching regions fails
            // at the regions check before getType() is reached. Unlike the bucket check, these
            // failures raise SdkLocalException.
            if(this.edgeCacheConfiguration == null ) {
                throw SdkLocalException.builder().message("'edge-cache configuration' is not provided").build();
            }
            if (this.edgeCacheConfiguration.getCacheControlConfiguration() == null) {
                throw SdkLocalException.builder().message("'cache-control' is not defined for 'edge-cache configuration'").build();
            }

            if (this.edgeCacheConfiguration.getCachingRegions() == null) {
                throw SdkLocalException.builder().message("'caching-regions' is not defined for 'edge-cache configuration'").build();
            }

            if (this.edgeCacheConfiguration.getCachingRegions().getType() == null){
                throw SdkLocalException.builder().message("'regions-type' is not defined for 'edge-cache configuration'").build();
            }

            // with type "all" any listed regions are dropped
            if(this.edgeCacheConfiguration.getCachingRegions().getType() == CachingRegionsType.all){
                // A fresh CachingRegions replaces the caller's one instead of clearing its list,
                // so the original regions object keeps its list. With NON_NULL, the serialized
                // block then carries only "type".
                CachingRegions cachingRegions = new CachingRegions();
                cachingRegions.setType(CachingRegionsType.all);
                cachingRegions.setRegions(null);
                edgeCacheConfiguration.setCachingRegions(cachingRegions);
            }

            // The constructor reads the builder's fields, so it receives the configuration as
            // normalized above.
            return new EdgeCacheConfigurationRequest(this);
        }
    }
}
