/*
 * Carries no fields of its own and is scoped only by the inherited organization id and override
 * configuration. The builder's `build()` requires that an organization id was set before it
 * creates the request.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;

public class GetOrganizationUserInvitationsRequest extends StratusRequest {

    /**
     * Private, so `BuilderImpl.build()` is the only path to an instance.
     */
    private GetOrganizationUserInvitationsRequest(GetOrganizationUserInvitationsRequest.BuilderImpl builder) {
        super(builder);
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        @Override
        Builder organizationId(String id);
        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
        @Override
        GetOrganizationUserInvitationsRequest build();
    }
    /**
     * Adds nothing to the base builder's state; its overrides exist only to return this narrower
     * `Builder` type.
     */
    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private BuilderImpl() {
            super();
        }
        private BuilderImpl(GetOrganizationUserInvitationsRequest model) {
            super(model);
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
        public GetOrganizationUserInvitationsRequest build() {
            // Only null is rejected here; an empty organization id string still passes and
            // produces a request.
            if (organizationId() == null) {
                throw SdkLocalException.builder().message("missing 'organizationId'").build();
            }
            return new GetOrganizationUserInvitationsRequest(this);
        }
    }
}
