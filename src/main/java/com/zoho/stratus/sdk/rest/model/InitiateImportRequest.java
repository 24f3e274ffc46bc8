/*
 * An immutable request carrying one ImportPayload, built through BuilderImpl on top of
 * StratusRequest's organization id and override configuration. The payload is checked for null
 * when it is set and again at build, so a built request always has one. toBuilder hands the same
 * payload object to the new builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Starts importing objects from an outside source into a bucket.
 */
public class InitiateImportRequest extends StratusRequest {

    private final ImportPayload importPayload;

    protected InitiateImportRequest(BuilderImpl builder) {
        super(builder);
        this.importPayload = builder.importPayload;
    }

    public ImportPayload getImportPayload() {
        return importPayload;
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder {
        Builder importPayload(ImportPayload importPayload);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        InitiateImportRequest build();
    }

    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private ImportPayload importPayload;

        protected BuilderImpl() {
        }

        /**
         * Reuses the existing payload instance rather than building a new one.
         */
        protected BuilderImpl(InitiateImportRequest model) {
            super(model);
            this.importPayload = model.importPayload;
        }

        @Override
        public Builder importPayload(ImportPayload importPayload) {
            // Only null is refused here; ImportPayload's own constructor already requires its
            // source and destination.
            this.importPayload = Validate.paramNotNull(importPayload, "importPayload");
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
        public InitiateImportRequest build() {
            // Catches a builder on which importPayload was never called.
            Validate.state(importPayload != null, "'importPayload' cannot be null");
            return new InitiateImportRequest(this);
        }
    }
}
