/*
 * Identifies one trusted signer by name. Callers set the name through the builder, whose `build()`
 * rejects a null or empty name with `SdkLocalException` before copying it into the final field.
 * `toBuilder()` reopens an existing request for changes.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;

public class GetTrustedSignerRequest extends StratusRequest {
    private final String signerName;

    /**
     * Copies the signer name from the builder; `build()` has already checked that it is not empty.
     */
    public GetTrustedSignerRequest(GetTrustedSignerRequest.BuilderImpl builder) {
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

    public static Builder builder() { return new BuilderImpl(); }

    public interface Builder extends StratusRequest.Builder {
        Builder signerName(String name);
        @Override
        Builder organizationId(String id);
        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
        @Override
        GetTrustedSignerRequest build();
    }

    /**
     * Unlike the bucket-based request builders, this builder applies no null check in its setter
     * and relies only on the check in `build()`.
     */
    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String signerName;

        private BuilderImpl() {
            super();
        }

        private BuilderImpl(GetTrustedSignerRequest model) {
            super(model);
            signerName = model.signerName;
        }

        @Override
        public Builder signerName(String name) {
            // Stored as given, even when null, so a bad name surfaces only when `build()` is
            // called.
            signerName = name;
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetTrustedSignerRequest build() {
            // Handles a name that was never set, set to null, or set to "", and throws before any
            // request object exists.
            if (Strings.isEmpty(signerName)) {
                throw SdkLocalException.builder()
                        .message("'signer name' is missing, but it is required")
                        .build();
            }
            return new GetTrustedSignerRequest(this);
        }
    }
}
