/*
 * Request carrying the name of a trusted signer to create, plus the organization id and override
 * configuration kept by the shared StratusRequest builder. BuilderImpl collects values through
 * chained setters, and build() is the only place the signer name is checked, so the setter itself
 * accepts any value, including null.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;

public class CreateTrustedSignerRequest extends StratusRequest {

    private final String signerName;

    public CreateTrustedSignerRequest(BuilderImpl builder) {
        super(builder);
        this.signerName = builder.signerName;
    }

    public String getSignerName() {
        return signerName;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Setters are redeclared to return this Builder type so chained calls keep access to
     * signerName after organizationId or overrideConfiguration.
     */
    public interface Builder extends StratusRequest.Builder {

        Builder signerName(String signerName);

        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        CreateTrustedSignerRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String signerName;

        private BuilderImpl() {
        }
        /**
         * Copies the base state first through super(model), then the signer name, so toBuilder
         * yields a builder that matches the source request.
         */
        private BuilderImpl(CreateTrustedSignerRequest model) {
            super(model);
            this.signerName = model.signerName;
        }

        @Override
        public Builder signerName(String signerName) {
            this.signerName = signerName;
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
        public CreateTrustedSignerRequest build() {
            // Rejects a signer name that was never set or is empty by throwing SdkLocalException
            // before any request is created.
            if (Strings.isEmpty(this.signerName)) {
                throw SdkLocalException
                        .builder()
                        .message("'signer name' is missing, but it is required")
                        .build();
            }
            return new CreateTrustedSignerRequest(this);
        }
    }
}
