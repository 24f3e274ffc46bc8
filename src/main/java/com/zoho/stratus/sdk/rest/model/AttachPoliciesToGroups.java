/*
 * Describes a request that attaches one named policy to a list of groups. Its builder collects the
 * policy name and group names with the organization ID and override configuration inherited from
 * StratusRequest. The policy name, group list and organization ID are each checked with
 * Validate.paramNotNull before use. Group names accumulate across calls, and toBuilder copies a
 * built request back into a new builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

public class AttachPoliciesToGroups extends StratusRequest {
    /**
     * Groups to receive the policy, taken from the builder's list.
     */
    private final List<String> groupNames;
    private final String policyName;

    public AttachPoliciesToGroups(final BuilderImpl builder) {
        super(builder);
        this.policyName = builder.policyName;
        this.groupNames = builder.groupNames;

    }

    /**
     * Returns every group name collected, despite the singular method name.
     */
    public List<String> getGroupName() {
        return groupNames;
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

    public interface Builder extends StratusRequest.Builder {

        /**
         * Adds the given groups to those already collected.
         */
        Builder groups(List<String> groups);

        Builder policyName(String policyName);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        AttachPoliciesToGroups build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String policyName;
        /**
         * Starts empty, so a request built without groups carries an empty list.
         */
        private List<String> groupNames = new ArrayList<>();

        BuilderImpl() {
        }

        BuilderImpl(AttachPoliciesToGroups model) {
            super(model);
            policyName = model.policyName;
            // Copies the model's list, so appending through this builder leaves the original
            // request unchanged.
            groupNames = new ArrayList<>(model.groupNames);
        }

        @Override
        public Builder policyName(String policyName) {
            this.policyName = Validate.paramNotNull(policyName, "policyName");
            return this;
        }

        @Override
        public Builder groups(List<String> groups) {
            // The list is checked with Validate.paramNotNull before its entries are appended, so
            // repeated calls accumulate: groups(["a"]) then groups(["b"]) gives [a, b].
            Validate.paramNotNull(groups, "groups");
            this.groupNames.addAll(groups);
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // The organization ID is checked with Validate.paramNotNull before the base builder
            // stores it.
            Validate.paramNotNull(organizationId, "OrganizationId");
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        /**
         * Each call creates a new request from the builder's current state.
         */
        @Override
        public AttachPoliciesToGroups build() {
            return new AttachPoliciesToGroups(this);
        }
    }
}
