/*
 * An immutable request carrying a list of UserEmail entries, built through BuilderImpl on top of
 * StratusRequest's shared settings. The setter rejects an empty list through Validate.notEmpty,
 * and build refuses a builder where the list was never set. toBuilder passes the model's list to
 * the new builder unchanged.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.List;

/**
 * Invites users, by e-mail address, to the organization.
 */
public class InviteUsersToOrganizationRequest extends StratusRequest {

    private final List<UserEmail> userEmails;

    protected InviteUsersToOrganizationRequest(BuilderImpl builder) {
        super(builder);
        this.userEmails = builder.userEmails;
    }

    public List<UserEmail> getUserEmails() {
        return userEmails;
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder {
        Builder userEmails(List<UserEmail> userEmails);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        InviteUsersToOrganizationRequest build();
    }

    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private List<UserEmail> userEmails;

        protected BuilderImpl() {
        }

        protected BuilderImpl(InviteUsersToOrganizationRequest model) {
            super(model);
            // Takes the model's list as it is, without the setter's check, which that list already
            // passed.
            this.userEmails = model.userEmails;
        }

        @Override
        public Builder userEmails(List<UserEmail> userEmails) {
            // An empty list is refused when it is set, so a non-null list in the builder has at
            // least one entry.
            this.userEmails = Validate.notEmpty(userEmails, "userEmails");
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
        public InviteUsersToOrganizationRequest build() {
            // A null check is enough here because the setter already refuses an empty list.
            Validate.state(userEmails != null, "'userEmails' cannot be empty");
            return new InviteUsersToOrganizationRequest(this);
        }
    }
}
