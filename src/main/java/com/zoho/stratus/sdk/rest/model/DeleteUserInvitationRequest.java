/*
 * Describes a request to delete pending user invitations addressed by e-mail, carrying the list
 * alongside StratusRequest's organization and override settings. A builder collects the addresses
 * and build() passes them straight into the request with no validation.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeleteUserInvitationRequest extends StratusRequest {

    private final List<String> userEmails;

    /**
     * The list reference is taken from the builder as is, so the request holds whatever view
     * withUserEmails stored.
     */
    public DeleteUserInvitationRequest(BuilderImpl builder) {
        super(builder);
        this.userEmails = builder.userEmails;
    }

    public List<String> getUserEmails() {
        return userEmails;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static DeleteUserInvitationRequest.Builder builder() {
        return new DeleteUserInvitationRequest.BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder withUserEmails(List<String> userEmails);

        @Override
        Builder organizationId(String orgId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteUserInvitationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        /**
         * Starts as an empty list, so a request built without calling withUserEmails carries zero
         * addresses rather than null.
         */
        private List<String> userEmails = new ArrayList<>();

        private BuilderImpl() {
        }

        private BuilderImpl(DeleteUserInvitationRequest model) {
            super(model);
            // The copying builder keeps the same list instance as the original request instead of
            // making a new one.
            this.userEmails = model.userEmails;
        }

        @Override
        public Builder withUserEmails(List<String> userEmails) {
            // The unmodifiable view blocks changes made through the getter, but later changes to
            // the caller's own list still show through; a null argument throws
            // NullPointerException.
            this.userEmails = Collections.unmodifiableList(userEmails);
            return this;
        }

        @Override
        public Builder organizationId(String orgId) {
            super.organizationId(orgId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteUserInvitationRequest build() {
            return new DeleteUserInvitationRequest(this);
        }
    }
}
