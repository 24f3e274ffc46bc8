/*
 * Request model that replaces the policy document of a named identity policy. Both setters reject
 * null when called. build() throws SdkLocalException when the policy name is missing or empty, or
 * when no policy was set. toBuilder copies the name and policy, together with the inherited
 * organization id and configuration, into a new builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class UpdateIdentityPolicyRequest extends StratusRequest {

    private final String policyName;
    /**
     * Stored by reference; the request keeps the Policy object given to the builder.
     */
    private final Policy policy;

    public UpdateIdentityPolicyRequest(BuilderImpl builder) {
        super(builder);
        this.policyName = builder.policyName;
        this.policy = builder.policy;
    }

    public String getPolicyName() { return this.policyName; }

    public Policy getPolicy() {
        return policy;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder policyName(String policyName);

        Builder policy(Policy policy);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        UpdateIdentityPolicyRequest build();
    }

    /**
     * The class is public, but its constructors are private, so builders come only from builder()
     * or toBuilder().
     */
    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String policyName;
        private Policy policy;

        private BuilderImpl() {
        }

        private BuilderImpl(UpdateIdentityPolicyRequest model) {
            super(model);
            this.policyName = model.policyName;
            this.policy = model.policy;
        }

        @Override
        public Builder policyName(String policyName) {
            // Blocks null, but an empty name still reaches build(), which rejects it there.
            this.policyName = Validate.paramNotNull(policyName, "'policy name'");
            return this;
        }

        @Override
        public Builder policy(Policy policy) {
            // Null is refused here, so a null policy at build time means this setter was never
            // called.
            this.policy = Validate.paramNotNull(policy, "policy");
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
        public UpdateIdentityPolicyRequest build() {
            // Covers both a name that was never set and an empty name, because the setter lets ""
            // through.
            if (Strings.isEmpty(policyName)) {
                throw SdkLocalException.builder().message("'policy name' is missing, but it is required").build();
            }
            // Checked second, so when both fields are missing the reported error is about the
            // policy name.
            if (policy == null) {
                throw SdkLocalException.builder().message("'policy' is missing, but it is required").build();
            }
            return new UpdateIdentityPolicyRequest(this);
        }
    }
}
