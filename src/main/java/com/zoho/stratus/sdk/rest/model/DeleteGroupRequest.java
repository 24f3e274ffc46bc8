/*
 * Request naming a group to delete, with the organization id and override configuration kept by
 * the StratusRequest base. BuilderImpl refuses null at both groupName and organizationId, but
 * build() performs no check, so a request built without calling groupName carries a null group
 * name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteGroupRequest extends StratusRequest {

    private final String groupName;

    public DeleteGroupRequest(BuilderImpl builder) {
        super(builder);
        this.groupName = builder.groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Builder
     */
    public interface Builder extends StratusRequest.Builder {

        Builder groupName(String groupName);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        /**
         * Redeclared here, as with the other setters, so the chained result stays typed as this
         * Builder.
         */
        @Override
        Builder organizationId(String organizationId);

        @Override
        DeleteGroupRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String groupName;

        private BuilderImpl() {
        }

        /**
         * The base state is copied first, then the group name; this copy path assigns the field
         * directly and does not run the setter's null check.
         */
        private BuilderImpl(DeleteGroupRequest model) {
            super(model);
            this.groupName = model.groupName;
        }

        @Override
        public Builder groupName(String groupName) {
            this.groupName = Validate.paramNotNull(groupName, "groupName");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Null is refused here before the value is handed to the base builder.
            Validate.paramNotNull(organizationId, "organizationId");
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteGroupRequest build() {
            return new DeleteGroupRequest(this);
        }
    }
}
