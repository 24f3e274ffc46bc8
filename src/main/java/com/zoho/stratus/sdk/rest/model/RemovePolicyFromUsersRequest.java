/*
 * Models a request that detaches a named policy from users identified by zuid strings. BuilderImpl
 * gathers the policy name and zuids and delegates organization id and override configuration to
 * the StratusRequest builder. build() hands the builder to the constructor without further checks.
 * toBuilder() copies the zuid list, so a derived request can be edited on its own.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

public class RemovePolicyFromUsersRequest extends StratusRequest{

	private final List<String> userZuids;
	private final String policyName;
	
	public RemovePolicyFromUsersRequest(BuilderImpl builder) {
		super(builder);
		this.policyName = builder.policyName;
		this.userZuids = builder.userZuids;
	}

	public List<String> getUserZuids() {
		return userZuids;
	}

	public String getPolicyName() {
		return policyName;
	}
	
	public static Builder builder() {
		return new BuilderImpl();
	}

	@Override
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}
	
	public interface Builder extends StratusRequest.Builder{
		Builder zuids(List<String> zuids);
		Builder policyName(String name);
		
		@Override
		Builder organizationId(String id);
		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
		@Override
		RemovePolicyFromUsersRequest build();
	}
	
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{
		private String policyName;
		/**
		 * Empty by default so zuids() can append. A request built without any zuids carries an
		 * empty list rather than null.
		 */
		private List<String> userZuids = new ArrayList<>();
		BuilderImpl() {}
		BuilderImpl(RemovePolicyFromUsersRequest model) {
			super(model);
			this.policyName = model.policyName;
			// Copying gives the new builder its own list, so zuids added through it do not show up
			// in the source request.
			this.userZuids = new ArrayList<>(model.userZuids);
		}
		@Override
		public Builder policyName(String name) {
			// policyName is checked with Validate.paramNotNull, but build() never demands it, so a
			// request built without calling this has a null policy name.
			this.policyName = Validate.paramNotNull(name,"policyName");
			return this;
		}
		@Override
		public Builder zuids(List<String> users) {
			// Unlike policyName, the incoming list is not passed through Validate. It is appended,
			// so successive calls accumulate: ["a"] then ["b","c"] gives three zuids.
			userZuids.addAll(users);
			return this;
		}
		@Override
		public Builder organizationId(String id) {
			// Checks the organization id for null before the parent builder stores it.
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
		public RemovePolicyFromUsersRequest build() {
			return new RemovePolicyFromUsersRequest(this);
		}
		
	}
}
