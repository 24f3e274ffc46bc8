/*
 * Gives the shared request override settings a concrete immutable type whose builder returns that
 * type. All state lives in the parent RequestOverrideConfiguration; builder() starts empty,
 * toBuilder() copies an existing instance, and build() passes the builder to the private
 * constructor.
 */
package com.zoho.stratus.sdk.core.http;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

/**
 * Advanced override configuration for the Stratus SDK.
 */
@Immutable
public final class SdkRequestOverrideConfiguration extends RequestOverrideConfiguration {

    private SdkRequestOverrideConfiguration(Builder builder) {
        super(builder);
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Redeclares build() with the narrower return type so chained calls end in this class rather
     * than the parent.
     */
    public interface Builder extends RequestOverrideConfiguration.Builder<Builder> {
        @Override
        SdkRequestOverrideConfiguration build();
    }

    private static final class BuilderImpl extends RequestOverrideConfiguration.BuilderImpl<Builder>
        implements Builder {

        private BuilderImpl() {
        }

        private BuilderImpl(SdkRequestOverrideConfiguration sdkRequestOverrideConfig) {
            super(sdkRequestOverrideConfig);
        }

        @Override
        public SdkRequestOverrideConfiguration build() {
            return new SdkRequestOverrideConfiguration(this);
        }
    }
}
