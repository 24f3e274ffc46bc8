/*
 * Request model that names one organization admin by either a mail id or a user ZUID, never both.
 * Both values are optional, so their getters return Optional. Every setter rejects null, and this
 * builder also rejects a null organization id, unlike the base builder. build() enforces exactly
 * one of the two identifiers through Validate.isTrue. toBuilder copies both identifiers along with
 * the inherited fields.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Optional;

public class UpdateOrganizationAdminRequest extends StratusRequest{
    private final String userMailId;
    private final String userZUID;

    public UpdateOrganizationAdminRequest(BuilderImpl builder) {
        super(builder);
        this.userMailId = builder.userMailId;
        this.userZUID = builder.userZUID;
    }

    /**
     * Empty when the admin was identified by ZUID instead.
     */
    public Optional<String> getUserMailId() {
        return Optional.ofNullable(userMailId);
    }

    public Optional<String> getUserZUID() {
        return Optional.ofNullable(userZUID);
    }

    @Override
    public Builder toBuilder() {
        return new UpdateOrganizationAdminRequest.BuilderImpl(this);
    }

    public static UpdateOrganizationAdminRequest.Builder builder() {
        return new UpdateOrganizationAdminRequest.BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder setUserMailId(String userMailId);

        Builder setUserZUID(String userZUID);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        UpdateOrganizationAdminRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements UpdateOrganizationAdminRequest.Builder {
        private String userMailId;
        private String userZUID;

        private BuilderImpl() {
        }

        /**
         * super(model) replays the organization id through the checked override below; because
         * that happens only when an id is present, copying a request without one does not fail.
         */
        private BuilderImpl(UpdateOrganizationAdminRequest model) {
            super(model);
            this.userMailId = model.userMailId;
            this.userZUID = model.userZUID;
        }

        @Override
        public Builder setUserMailId(String userMailId) {
            this.userMailId = Validate.paramNotNull(userMailId, "'user MailId'");
            return this;
        }

        @Override
        public Builder setUserZUID(String UserZUID) {
            // The parameter name differs in case from the field; the field is what gets assigned.
            this.userZUID = Validate.paramNotNull(UserZUID, "'userZUID'");
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            // Rejects null before storing, which the base setter does not do.
            super.organizationId(Validate.paramNotNull(id,"'organization Id'"));
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public UpdateOrganizationAdminRequest build() {
            // The condition is an exclusive or. Mail set and ZUID unset gives true && !false,
            // which passes. Both set gives true && !true, which fails. Neither set fails the first
            // part.
            Validate.isTrue(((userMailId != null || userZUID != null) && !(userMailId != null && userZUID != null)),"either userMailId or userZUID should be present");
            return new UpdateOrganizationAdminRequest(this);
        }

    }
}
