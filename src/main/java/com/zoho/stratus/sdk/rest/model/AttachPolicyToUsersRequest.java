/*
 * Carries a request to attach a policy, given by name, to a list of user ZUIDs. Callers fill a
 * BuilderImpl through the Builder interface, and build passes that builder to the request
 * constructor, which reads its fields. toBuilder goes the other way: it seeds a new BuilderImpl
 * from an existing request, so changes can be made without touching the original. The organization
 * id and the override configuration travel through the StratusRequest base builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

public class AttachPolicyToUsersRequest extends StratusRequest {
    private final String policyName;
    private final List<String> userZuids;

    public AttachPolicyToUsersRequest(BuilderImpl builder) {
        super(builder);
        this.policyName = builder.policyName;
        this.userZuids = builder.userZuids;
    }

    public List<String> getUserZuids() {
        return userZuids;
    }

    public String getPolicyName() {
        return policyName;
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    /**
     * The base builder's methods are redeclared here with this Builder as return type, so a chain
     * such as organizationId(...).zuids(...) keeps access to the policy-specific methods.
     */
    public interface Builder extends StratusRequest.Builder {
        Builder zuids(List<String> userZuids);

        Builder policyName(String policyName);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(
                RequestOverrideConfiguration overrideConfiguration);

        @Override
        AttachPolicyToUsersRequest build();

    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl
            implements Builder {

        private String policyName;
        /**
         * Starts as an empty list, so zuids can append with no null check and build yields an
         * empty list if zuids is never called.
         */
        private List<String> userZuids = new ArrayList<>();

        BuilderImpl() {
        }

        BuilderImpl(AttachPolicyToUsersRequest model) {
            super(model);
            this.policyName = model.policyName;
            // Copies into a fresh ArrayList, so zuids calls on the derived builder append to that
            // copy and not to the source request's list.
            this.userZuids = new ArrayList<>(model.userZuids);
        }

        @Override
        public Builder policyName(String policyName) {
            // Validate.paramNotNull returns the checked value, so the null check and the
            // assignment happen in one step.
            this.policyName = Validate.paramNotNull(policyName, "policyName");
            return this;
        }

        @Override
        public Builder zuids(List<String> userZuids) {
            // Appends rather than replaces: calling zuids with [a] and then [b] leaves [a, b]. A
            // null argument makes addAll throw NullPointerException.
            this.userZuids.addAll(userZuids);
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Checked here before the value is handed to the base builder's organizationId.
            Validate.paramNotNull(organizationId, "organizationId");
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(
                RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public AttachPolicyToUsersRequest build() {
            return new AttachPolicyToUsersRequest(this);
        }
    }
}
