/*
 * Request that carries only the shared settings of StratusRequest. builder() and toBuilder()
 * return a BuilderImpl whose setters delegate to the base builder and return it typed as this
 * class's Builder, so chained calls keep the narrower type up to build().
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

public class ListIdentityPolicyRequest extends StratusRequest {

    /**
     * Takes the Builder interface instead of the implementation, so any Builder can construct it;
     * the base constructor reads the shared settings.
     */
    protected ListIdentityPolicyRequest(Builder builder) {
        super(builder);
    }

    public interface Builder extends StratusRequest.Builder {
        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListIdentityPolicyRequest build();
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private BuilderImpl() {
        }

        private BuilderImpl(ListIdentityPolicyRequest model) {
            super(model);
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Passes the value to the base builder with no null check in this class.
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public ListIdentityPolicyRequest build() {
            return new ListIdentityPolicyRequest(this);
        }
    }
}
