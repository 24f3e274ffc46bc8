/*
 * Carries the identity of one user, as a mail id, a ZUID or both, together with the organization
 * id inherited from StratusRequest. The builder null-checks each value as it is set. build()
 * refuses to create the request unless at least one of the two identifiers is present. The getters
 * return Optionals because either identifier may be missing.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Optional;

@Immutable
public class RemoveAdminRequest extends StratusRequest {

    private final String userMailId;
    private final String userZUID;

    public RemoveAdminRequest(BuilderImpl builder) {
        super(builder);
        this.userMailId = builder.userMailId;
        this.userZUID = builder.userZUID;
    }

    /**
     * Empty when the request was built from a ZUID alone; getUserZUID is empty in the opposite
     * case.
     */
    public Optional<String> getUserMailId() { return Optional.ofNullable(this.userMailId); }

    public Optional<String> getUserZUID() { return Optional.ofNullable(this.userZUID); }

    @Override
    public Builder toBuilder() { return new BuilderImpl(this); }
    public static Builder builder(){ return new BuilderImpl(); }

    public interface Builder extends StratusRequest.Builder {
        Builder setUserMailId(String mailId);

        Builder setUserZUID(String ZUId);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        RemoveAdminRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String userMailId;
        private String userZUID;

        /**
         * The class is public, but its constructors are private, so instances come only from
         * builder() and toBuilder().
         */
        private BuilderImpl(){ }

        private BuilderImpl(RemoveAdminRequest model)
        {
            super(model);
            this.userMailId = model.userMailId;
            this.userZUID = model.userZUID;
        }

        @Override
        public Builder setUserMailId(String userMailId) {
            // Null is refused, so once set the mail id cannot be cleared through this setter.
            this.userMailId = Validate.paramNotNull(userMailId,"user MailID");
            return this;
        }

        @Override
        public Builder setUserZUID(String userZUID) {
            this.userZUID = Validate.paramNotNull(userZUID,"user ZUID");
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            // Unlike the overrideConfiguration setter, this one null-checks the id before handing
            // it to the base builder.
            super.organizationId(Validate.paramNotNull(id,"organization Id"));
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public RemoveAdminRequest build() {
            // Either identifier is enough: a mail id alone, a ZUID alone or both all pass. The
            // check sits here because neither setter has to be called.
            if(userMailId == null &&  userZUID == null) throw SdkLocalException.builder().message("'both user mailId and ZUID ' is missing, any one of that is required").build();
            return new RemoveAdminRequest(this);
        }
    }
}
