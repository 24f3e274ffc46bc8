/*
 * Base class for the request models. It holds an optional organization id and an optional override
 * configuration, both copied from a builder when the request is constructed. Getters wrap these
 * nullable fields in Optional. Each concrete request's builder extends BuilderImpl to reuse these
 * two fields. Its toBuilder goes through BuilderImpl(StratusRequest), which replays only the
 * values that are present, so a copied builder starts in the same state as the request.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.SdkRequest;

import java.util.Optional;

public abstract class StratusRequest extends SdkRequest {
    private final RequestOverrideConfiguration configuration;
    private final String organizationId;

    /**
     * Values are read from the builder once, so changing the builder later does not alter this
     * request.
     */
    protected StratusRequest(Builder builder) {
        configuration = builder.overrideConfiguration();
        organizationId = builder.organizationId();
    }

    /**
     * Final so subclasses cannot change it; returns empty when the builder never set an id or set
     * null.
     */
    public final Optional<String> organizationId() {
        return Optional.ofNullable(organizationId);
    }

    @Override
    public final Optional<RequestOverrideConfiguration> overrideConfiguration() {
        return Optional.ofNullable(configuration);
    }

    @Override
    public abstract Builder toBuilder();

    public interface Builder extends SdkRequest.Builder{

        Builder organizationId(String organizationId);

        String organizationId();

        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfig);

        @Override
        StratusRequest build();
    }
    
    /**
     * Holds the shared builder state; subclass builders chain to these setters and override them
     * only to narrow the return type or add checks.
     */
    protected abstract static class BuilderImpl implements Builder {
        private RequestOverrideConfiguration configuration;
        private String organizationId;

        protected BuilderImpl() {

        }

        /**
         * Uses ifPresent so absent values are skipped rather than passed as null. The setters are
         * called virtually, so a subclass override that rejects null (e.g. a checked
         * organizationId) still accepts the copy.
         */
        protected BuilderImpl(StratusRequest request) {
            request.organizationId().ifPresent(this::organizationId);
            request.overrideConfiguration().ifPresent(this::overrideConfiguration);
        }

        @Override
        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        @Override
        public final String organizationId() {
            return this.organizationId;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfig) {
            this.configuration = overrideConfig;
            return this;
        }

        @Override
        public final RequestOverrideConfiguration overrideConfiguration() {
            return this.configuration;
        }
    }
}
