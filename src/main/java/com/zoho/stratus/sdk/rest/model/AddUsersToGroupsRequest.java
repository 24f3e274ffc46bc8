/*
 * Describes a request that adds a set of users to one named group. Its builder collects the group
 * name and user IDs along with the organization ID and override configuration from StratusRequest.
 * The group name and organization ID pass through Validate.paramNotNull, while user IDs are
 * appended to an initially empty list. toBuilder copies a built request back into a builder for
 * further changes.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

public class AddUsersToGroupsRequest extends StratusRequest {

    private final String groupName;
    /**
     * User IDs to add to the group, taken from the builder's list.
     */
    private final List<String> userId;

    public AddUsersToGroupsRequest(final BuilderImpl builder) {
        super(builder);
        this.groupName = builder.groupName;
        this.userId = builder.userId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns the user IDs collected by the builder's users calls.
     */
    public List<String> getUser_ids() {
        return userId;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder groupName(String groupName);

        /**
         * Adds to the IDs already collected rather than replacing them.
         */
        Builder users(List<String> userId);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        AddUsersToGroupsRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String groupName;
        /**
         * Starts empty, so a request built with no users carries an empty list.
         */
        private List<String> userId=new ArrayList<>();

        BuilderImpl() {
        }

        BuilderImpl(AddUsersToGroupsRequest model) {
            super(model);
            this.groupName = model.groupName;
            // Copies the model's list, so appending through this builder leaves the original
            // request unchanged.
            this.userId = new ArrayList<>(model.userId);
        }

        @Override
        public Builder groupName(String groupName) {
            // The group name is checked with Validate.paramNotNull, and the value it returns is
            // stored.
            this.groupName = Validate.paramNotNull(groupName, "groupName");
            return this;
        }

        @Override
        public Builder users(List<String> userId) {
            // Appending means users(List.of("a")) followed by users(List.of("b")) yields [a, b]; a
            // null list makes ArrayList.addAll throw NullPointerException.
            this.userId.addAll(userId);
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Unlike AddOrganizationUsersRequest, this builder checks the organization ID with
            // Validate.paramNotNull before passing it to the base builder.
            Validate.paramNotNull(organizationId, "OrganizationId");
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public AddUsersToGroupsRequest build() {
            return new AddUsersToGroupsRequest(this);
        }

    }
}
