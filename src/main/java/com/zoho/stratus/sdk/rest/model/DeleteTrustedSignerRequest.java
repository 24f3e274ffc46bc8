/*
 * Describes a request to remove a trusted signer, identified only by its name, on top of the
 * organization and override settings that StratusRequest carries. Callers get a builder from
 * builder() or toBuilder(), set values fluently, and call build(), which is the only place the
 * signer name is checked.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;

public class DeleteTrustedSignerRequest extends StratusRequest {

    private final String signerName;

    public DeleteTrustedSignerRequest(BuilderImpl builder) {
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

    public static DeleteTrustedSignerRequest.Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        /**
         * Stores the argument as given; no check happens until build().
         */
        Builder signerName(String signerName);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        Builder organizationId(String orgId);

        @Override
        DeleteTrustedSignerRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String signerName;

        private BuilderImpl() {
        }

        /**
         * Used by toBuilder(): the model goes to the parent builder through super(model), then the
         * signer name is copied so the new builder starts from the request's value.
         */
        private BuilderImpl(DeleteTrustedSignerRequest model) {
            super(model);
            this.signerName = model.signerName;
        }

        @Override
        public Builder signerName(String signerName) {
            this.signerName = signerName;
            return this;
        }

        @Override
        public Builder organizationId(String orgId) {
            super.organizationId(orgId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteTrustedSignerRequest build() {

            // Only null is rejected here, so an empty string passes and reaches the request.
            if (signerName == null) {
                throw SdkLocalException.builder().message("missing 'signerName'").build();
            }

            return new DeleteTrustedSignerRequest(this);
        }
    }
}
