/*
 * Describes a request that adds users to an organization by their email entries. A builder
 * collects the emails one at a time or in bulk, together with the organization ID and override
 * configuration inherited from StratusRequest. Calling build then hands the collected list to the
 * request. toBuilder seeds a new builder from an existing request.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

import java.util.ArrayList;
import java.util.List;

@Immutable
public class AddOrganizationUsersRequest extends StratusRequest {
    /**
     * Holds the list the builder collected, as passed in by the constructor.
     */
    private final List<UserEmail> userEmails;

    public AddOrganizationUsersRequest(final BuilderImpl builder) {
        super(builder);
        this.userEmails = builder.userEmails;
    }

    public List<UserEmail> getUserEmails() {
        return userEmails;
    }


    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Redeclares the inherited setters with this Builder as the return type, so chained calls keep
     * access to userEmail and userEmails.
     */
    public interface Builder extends StratusRequest.Builder {

        Builder userEmail(UserEmail userEmail);

        Builder userEmails(List<UserEmail> userEmails);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        AddOrganizationUsersRequest build();

    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        /**
         * Starts empty, so a request built without emails carries an empty list rather than null.
         */
        private List<UserEmail> userEmails = new ArrayList<>();

        BuilderImpl() {
        }

        BuilderImpl(AddOrganizationUsersRequest model) {
            super(model);
            // Copies the model's list, so appending through a builder from toBuilder leaves the
            // original request's list unchanged.
            this.userEmails = new ArrayList<>(model.userEmails);
        }

        @Override
        public Builder userEmail(UserEmail userEmail) {
            // Appends; calling it twice adds two entries.
            userEmails.add(userEmail);
            return this;
        }

        @Override
        public Builder userEmails(List<UserEmail> userEmails) {
            // Adds to the emails already collected rather than replacing them; a null list makes
            // ArrayList.addAll throw NullPointerException.
            this.userEmails.addAll(userEmails);
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Delegates to the base builder and returns this subtype so chaining continues.
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public AddOrganizationUsersRequest build() {
            return new AddOrganizationUsersRequest(this);
        }
    }
}
