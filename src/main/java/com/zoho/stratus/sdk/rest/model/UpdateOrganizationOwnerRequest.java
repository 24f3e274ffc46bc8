package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.StratusSdkException;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Optional;

/**
 * <p>
 * Represents a request to transfer the ownership of an organization to another user,
 * identified either by the user's ZUID or by the user's mail id.
 *
 * <pre class="brush:java">
 * <p>
 * UpdateOrganizationOwnerRequest request = UpdateOrganizationOwnerRequest.builder()
 *              .organizationId("org")
 *              .setUserZUID("zuid")
 *              .build();
 * </pre>
 *
 */
@Immutable 
public class UpdateOrganizationOwnerRequest extends StratusRequest {
    /**
     * Exactly one of these two is non-null in any request made by build().
     */
    private final String userZUID;
    private final String userMailId;
    
    public UpdateOrganizationOwnerRequest(BuilderImpl builder) {
        super(builder);
	    this.userZUID =  builder.userZUID;
	    this.userMailId = builder.userMailId;
    }

    /**
     * Empty when the new owner was given by mail id instead.
     */
    public Optional<String> getUserZUID() {
        return Optional.ofNullable(userZUID);
    }

    public Optional<String> getUserMailId() { return Optional.ofNullable(userMailId); }
    
    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    /**
     * Creates a builder for the owner update request.
     * @return The builder.
     */
    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * A {@link UpdateOrganizationOwnerRequest} builder.
     */
    public interface Builder extends StratusRequest.Builder {
    	
    	/**
         * Sets the ZUID of the user who becomes the owner of the organization.
         * @return This object for method chaining
         */
        Builder setUserZUID(String userZUID);

        /**
         * Sets the mail id of the user who becomes the owner of the organization.
         * @return This object for method chaining
         */
        Builder setUserMailId(String userMailId);

        Builder organizationId(String id);
        
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        UpdateOrganizationOwnerRequest build();
    }

    /**
     * An SDK-internal implementation of {@link UpdateOrganizationOwnerRequest}
     */
    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String userZUID;
        private String userMailId;

        private BuilderImpl() { }

        /**
         * Copies both ids, so calling the other setter on this builder leaves both set and build()
         * throws. Switching from ZUID to mail id needs a fresh builder.
         */
        private BuilderImpl(UpdateOrganizationOwnerRequest model) {
            super(model);
            this.userZUID = model.userZUID;
            this.userMailId = model.userMailId;
        }

        @Override
        public Builder setUserZUID(String userZUID) {
            // Null is rejected here, so an id once set cannot be cleared on the same builder.
            this.userZUID = Validate.paramNotNull(userZUID, "user ZUID");
            return this;
        }

        @Override
        public Builder setUserMailId(String userMailId) {
            this.userMailId = Validate.paramNotNull(userMailId, "user mail id");
            return this;
        }
        
        @Override
        public Builder organizationId(String id) {
        	// A null organization id fails at call time here, not at build().
        	super.organizationId(Validate.paramNotNull(id, "organization Id"));
            return this;
        }
        
        @Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}
        
        @Override
        public UpdateOrganizationOwnerRequest build() {
            // exactly one of userZUID and userMailId must be given
            if( (userMailId == null && userZUID == null) || (userMailId != null && userZUID != null)) {
            	// Thrown both when neither id is set and when both are.
            	throw new StratusSdkException("invalid params", "pass either userZUID or userMailId");
            }
            return new UpdateOrganizationOwnerRequest(this);
        }
    }

}
