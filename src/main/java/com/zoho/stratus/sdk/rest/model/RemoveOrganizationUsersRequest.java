/*
 * Models a request that removes users, given as UserEmail entries, from an organization. A
 * BuilderImpl gathers e-mails through userEmail and userEmails and delegates organization id and
 * override configuration to StratusRequest.BuilderImpl. build() passes the builder to the
 * constructor, which keeps the builder's list as its field. build() does no check on the e-mail
 * list, so a request with no e-mails can be built.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Request to remove users, identified by e-mail, from an organization.
 */
@Immutable
public class RemoveOrganizationUsersRequest extends StratusRequest {
	
    private final List<UserEmail> userEmails;

	public RemoveOrganizationUsersRequest(BuilderImpl builder) {
		super(builder);
		this.userEmails = builder.userEmails;
	}

	public List<UserEmail> getUserEmails() {
		return userEmails;
	}
	public Builder toBuilder(){
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new RemoveOrganizationUsersRequest.BuilderImpl();
    }
    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{
    	/**
    	 * Starts as an empty list, so single additions can be appended without a null check and a
    	 * build with no additions yields an empty list.
    	 */
    	private List<UserEmail> userEmails = new ArrayList<>();
        
        BuilderImpl() {
        }
		BuilderImpl(RemoveOrganizationUsersRequest model) {
            super(model);
            // Copies the model's list, so additions on the new builder leave the original
            // request's list unchanged.
            this.userEmails = new ArrayList<>(model.userEmails);
        }
		@Override
		public Builder userEmail(UserEmail userEmail) {
			// Appends in call order, so e-mails keep the order in which they were added.
			this.userEmails.add(userEmail);
			return this;
		}
		@Override
		public Builder userEmails(List<UserEmail> userEmails) {
			// Appends to, rather than replaces, e-mails already added. Calling it twice with the
			// same list adds each entry twice.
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
		public RemoveOrganizationUsersRequest build() {
			return new RemoveOrganizationUsersRequest(this);
		}
    }
    public interface Builder extends StratusRequest.Builder{
    	Builder userEmail(UserEmail userEmail);
    	Builder userEmails(List<UserEmail> userEmails);
        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        RemoveOrganizationUsersRequest build();
    }
}
