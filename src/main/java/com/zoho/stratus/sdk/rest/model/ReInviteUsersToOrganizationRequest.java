/*
 * Collects the email addresses of users for a re-invite request to an organization. Addresses are
 * added one at a time or in batches through the builder, kept in call order with duplicates
 * retained, and build() hands the gathered list to the request, which exposes it through
 * getUserEmails.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ReInviteUsersToOrganizationRequest extends StratusRequest {

    private final List<String> userEmails;

    public ReInviteUsersToOrganizationRequest(BuilderImpl builder) {
        super(builder);
        this.userEmails = builder.userEmails;
    }

    public List<String> getUserEmails() { return userEmails; }

    @Override
    public Builder toBuilder() { return new BuilderImpl(this); }
    public static Builder builder(){ return new BuilderImpl(); }

    public interface Builder extends StratusRequest.Builder
    {
        Builder addUserEmail(String userEmail);

        Builder addUserEmails(List<String> userEmails);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ReInviteUsersToOrganizationRequest build();
    }

    /**
     * Public with a public no-arg constructor, so it can be created directly as well as through
     * builder().
     */
    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder
    {
        /**
         * Starts empty, so the add methods work at once. A request built without any add call
         * carries an empty list.
         */
        private List<String> userEmails = new ArrayList<>();

        public BuilderImpl() { }
        BuilderImpl(ReInviteUsersToOrganizationRequest model)
        {
            super(model);
            // A copy, so addresses added through a builder from toBuilder do not appear in the
            // original request.
            this.userEmails = new ArrayList<>(model.userEmails);
        }

        @Override
        public Builder addUserEmail(String userEmail) {
            // No check is made, so a null or repeated address is stored exactly as given.
            userEmails.add(userEmail);
            return this;
        }

        @Override
        public Builder addUserEmails(List<String> userEmails) {
            // Appends the given addresses to those added earlier; the caller's list is copied.
            this.userEmails.addAll(userEmails);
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
        public ReInviteUsersToOrganizationRequest build() { return new ReInviteUsersToOrganizationRequest(this); }
    }
}
