/*
 * Immutable request that carries only the shared settings of StratusRequest, the organization id
 * and the override configuration, and adds no fields of its own. Private constructors on the
 * request and on its builder mean that instances come only from builder() followed by build(), or
 * from toBuilder() on an existing request.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListGroupsRequest extends StratusRequest {

    /**
     * Private, so build() is the only way to create an instance; every value lives in the base
     * class.
     */
    private ListGroupsRequest(BuilderImpl builder) {
        super(builder);
    }

    public interface Builder extends StratusRequest.Builder {
        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListGroupsRequest build();
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder
    {

        private BuilderImpl() {
        }

        /**
         * Copies the shared settings of an existing request so toBuilder() can return a builder
         * that starts from them.
         */
        private BuilderImpl(ListGroupsRequest model) {
            super(model);
        }

        @Override
        public Builder organizationId(String organizationId) {
            // A null organization id is rejected before it is stored, so it cannot pass through
            // this builder.
            Validate.paramNotNull(organizationId,"organizationId");
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public ListGroupsRequest build() {
            return new ListGroupsRequest(this);
        }
    }
}
