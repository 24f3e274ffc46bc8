/*
 * Names the identity policy to read, for a request that otherwise carries only the base
 * StratusRequest settings. It is produced by the nested fluent builder. builder() starts empty,
 * and toBuilder() copies the policy name and base settings into a new builder. The policy name is
 * required and is checked once, when build() is called, so it must be set before that point.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetIdentityPolicyRequest extends StratusRequest {
    private final String policyName;

    public GetIdentityPolicyRequest(BuilderImpl builder) {
        super(builder);
        this.policyName = builder.policyName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder policyName(String name);

        @Override
        Builder organizationId(String name);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetIdentityPolicyRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String policyName;

        private BuilderImpl() {
            super();
        }

        /**
         * super(model) carries over the organization id and override configuration before the
         * policy name is copied.
         */
        private BuilderImpl(GetIdentityPolicyRequest model) {
            super(model);
            this.policyName = model.policyName;
        }

        @Override
        public Builder policyName(String policy) {
            // Null is screened by Validate.paramNotNull; the emptiness check is left to build().
            this.policyName = Validate.paramNotNull(policy, "'policy'");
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
        public GetIdentityPolicyRequest build() {
            // A missing policy name ends here with SdkLocalException instead of producing a
            // request.
            if (Strings.isEmpty(policyName)) {
                throw SdkLocalException.builder().message("'policy name' is missing, but it is required").build();
            }
            return new GetIdentityPolicyRequest(this);

        }
    }
}
