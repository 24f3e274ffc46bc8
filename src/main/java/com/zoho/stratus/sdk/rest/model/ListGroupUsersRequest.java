/*
 * Immutable request that names a group, holding its group name beside the shared settings kept by
 * StratusRequest. builder() starts an empty builder and toBuilder() starts one copied from an
 * existing request. Either way the setters fill the builder's fields and build() passes the
 * builder to the constructor, which copies them into final fields.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListGroupUsersRequest extends StratusRequest {
    private final String groupName;

    /**
     * The group name comes straight from the builder; build() makes no further check, so an unset
     * name reaches the request as null.
     */
    public ListGroupUsersRequest(BuilderImpl builder) {
        super(builder);
        this.groupName = builder.groupName;
    }

    public String getGroupName() { return this.groupName; }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder groupName(String groupName);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListGroupUsersRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder
    {
        private String groupName;

        private BuilderImpl(){}

        /**
         * Private, so only toBuilder() can copy a request: shared settings go through the base
         * constructor and the group name is copied here.
         */
        private BuilderImpl(ListGroupUsersRequest model) {
            super(model);
            this.groupName = model.groupName;
        }

        @Override
        public Builder groupName(String groupName) {
            // Null is rejected here rather than in build(), so the name can only be missing if
            // groupName was never called.
            this.groupName = Validate.paramNotNull(groupName, "groupName");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Validation runs first, so a null organization id never reaches the base builder
            // through this method.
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
        public ListGroupUsersRequest build() {
            return new ListGroupUsersRequest(this);
        }
    }
}
