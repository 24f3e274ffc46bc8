/*
 * Immutable request that carries a user ZUID and the shared settings of StratusRequest. The setter
 * accepts any value; build() is the only point that checks it and throws instead of returning a
 * request when it is null or empty. toBuilder() copies an existing request, whose ZUID already
 * passed that check, into a new builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;

public class ListInternalOrganizationRequest extends StratusRequest {
    /**
     * Never null or empty in a built request, because build() refuses to construct one otherwise.
     */
    private final String userZUID;

    private ListInternalOrganizationRequest(BuilderImpl builder) {
        super(builder);
        this.userZUID = builder.userZUID;
    }

    public String getUserZUID() {
        return userZUID;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * organizationId is not redeclared here, so calling it through this Builder yields the base
     * builder type, not this one.
     */
    public interface Builder extends StratusRequest.Builder {
        Builder userZUID(String userZUID);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListInternalOrganizationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder
    {
        private String userZUID;

        private BuilderImpl(){}

        private BuilderImpl(ListInternalOrganizationRequest model) {
            super(model);
            this.userZUID = model.userZUID;
        }

        @Override
        public Builder userZUID(String userZUID) {
            // No check at this point, so null or "" can be stored; build() rejects both.
            this.userZUID = userZUID;
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public ListInternalOrganizationRequest build() {
            // The null test comes first so isEmpty() is never called on null; for example null or
            // "" throws SdkLocalException, while "u1" builds a request.
            if (null != userZUID && !userZUID.isEmpty()) {
                return new ListInternalOrganizationRequest(this);
            } else {
                throw SdkLocalException.builder()
                        .message("'userZUID' is missing, but it is required")
                        .build();
            }
        }
    }
}
