/*
 * Builds a request to mark an organization as the default; it has no fields of its own beyond what
 * StratusRequest holds. Its builder records the organization id both in a local field and in the
 * parent builder. build() refuses to create the request unless that local field is set.
 * toBuilder() starts a new builder from an existing request.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;

/**
 * Request object for setting a default organization
 */

public class SetDefaultOrganizationRequest extends StratusRequest {

    public SetDefaultOrganizationRequest(BuilderImpl builder) {
        super(builder);
    }

    @Override
    public SetDefaultOrganizationRequest.Builder toBuilder() {
        return new SetDefaultOrganizationRequest.BuilderImpl(this);
    }

    /**
     * @return A new builder instance
     */
    public static SetDefaultOrganizationRequest.Builder builder() {
        return new SetDefaultOrganizationRequest.BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        @Override
        SetDefaultOrganizationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfig);

        /**
         * @param id organization id
         * @return current builder instance for chaining calls
         */
        @Override
        SetDefaultOrganizationRequest.Builder organizationId(String id);

        /**
         * @return an immutable object and performs validations.
         */
        @Override
        SetDefaultOrganizationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements SetDefaultOrganizationRequest.Builder {
        /**
         * Local copy of the id, read only by build() for its presence check; the parent builder is
         * given the same id in organizationId.
         */
        private String organizationId;

        private BuilderImpl() {
        }

        private BuilderImpl(SetDefaultOrganizationRequest model) {
            super(model);
        }

        @Override
        public SetDefaultOrganizationRequest.Builder organizationId(String id) {
            this.organizationId = id;
            super.organizationId(id);
            return this;
        }

        @Override
        public SetDefaultOrganizationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfig) {
            super.overrideConfiguration(overrideConfig);
            return this;
        }

        @Override
        public SetDefaultOrganizationRequest build() {
            // Only null fails, so an empty string passes this check; the failure is raised as
            // SdkLocalException rather than IllegalArgumentException or IllegalStateException.
            if (organizationId == null)
                throw SdkLocalException.builder().message("missing 'organizationId'").build();
            return new SetDefaultOrganizationRequest(this);
        }
    }
}
