/*
 * Immutable request that names one group, on top of the organization id and override configuration
 * kept by StratusRequest. A caller gets a builder from builder(), sets values in any order and
 * calls build(), which passes the builder to the constructor so every value is read from it once.
 * toBuilder() seeds a new builder from an existing request, so a changed copy can be built while
 * the original stays as it is.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListGroupPoliciesRequest extends StratusRequest {
    private final String groupName;

    /**
     * Reads the group name from the builder; the base constructor takes the shared settings from
     * the same builder object.
     */
    public ListGroupPoliciesRequest(BuilderImpl builder) {
        super(builder);
        this.groupName = builder.groupName;
    }

    public String getGroupName() { return this.groupName; }

    public interface Builder extends StratusRequest.Builder {
        Builder groupName(String groupName);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListGroupPoliciesRequest build();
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
        private String groupName;

        private BuilderImpl(){}

        /**
         * Used by toBuilder(): the base constructor copies the shared settings and the group name
         * is copied here, so the new builder starts equal to the model.
         */
        BuilderImpl(ListGroupPoliciesRequest model) {
            super(model);
            this.groupName = model.groupName;
        }

        @Override
        public Builder groupName(String groupName) {
            // Validate.paramNotNull rejects null and returns the value, so the field is null only
            // when this setter is never called.
            this.groupName = Validate.paramNotNull(groupName, "groupName");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // The null check comes before delegating, so this builder never hands a null
            // organization id to the base builder.
            Validate.paramNotNull(organizationId,"OrganizationId");
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public ListGroupPoliciesRequest build() {
            return new ListGroupPoliciesRequest(this);
        }
    }
}
