/*
 * Names a group to create and follows the same builder pattern as the other requests, with
 * toBuilder() copying the name and the inherited settings into a new builder. build() performs no
 * checks, so a request built without a call to groupName() holds a null name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class CreateGroupRequest extends StratusRequest {
    private final String groupName;

    public CreateGroupRequest(BuilderImpl builder) {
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

    public interface Builder extends StratusRequest.Builder {

        Builder groupName(String gpName);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        CreateGroupRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String groupName;

        private BuilderImpl() {
        }

        private BuilderImpl(CreateGroupRequest model) {
            super(model);
            this.groupName = model.groupName;
        }

        @Override
        public Builder groupName(String gpName) {
            // Null is screened here; an empty name passes, since no emptiness test is made.
            this.groupName = Validate.paramNotNull(gpName, "group");
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            // Unlike the other builders here, this one screens a null organization id before
            // handing it to the shared StratusRequest builder.
            Validate.paramNotNull(id, "organizationId");
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }


        @Override
        public CreateGroupRequest build() {
            return new CreateGroupRequest(this);
        }

    }
}
