/*
 * Builds a request that detaches one named policy from a list of groups. Values flow from the
 * fluent Builder into BuilderImpl, which checks each argument for null as it is set. build() then
 * hands the builder to the constructor, which copies the policy name and group list into the
 * request's final fields. build() makes no completeness check, so a built request may have a null
 * policyName or an empty groupNames.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

public class RemovePoliciesFromGroups extends StratusRequest{
	
	private final List<String> groupNames;
	private final String policyName;
	public RemovePoliciesFromGroups(BuilderImpl builder) {
		super(builder);
		this.policyName = builder.policyName;
		this.groupNames = builder.groupNames;
	}
	public List<String> getGroupNames() {
		return groupNames;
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
		Builder groups(List<String> groups);
		Builder policyName(String name);
		@Override
		Builder organizationId(String id);
		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
		@Override
		RemovePoliciesFromGroups build();
	}
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{

		private String policyName;
		/**
		 * Initialized empty so groups() can append across several calls.
		 */
		private List<String> groupNames = new ArrayList<>();
		BuilderImpl() {}
		
		BuilderImpl(RemovePoliciesFromGroups model) {
			super(model);
			this.policyName = model.policyName;
			// A fresh copy keeps groups added through this builder out of the source request.
			this.groupNames = new ArrayList<>(model.groupNames);
		}
		@Override
		public Builder policyName(String name) {
			this.policyName = Validate.paramNotNull(name,"policyName");
			return this;
		}
		@Override
		public Builder groups(List<String> groups) {
			// Only the list itself is checked; the names inside are appended unchecked. Repeated
			// calls accumulate, so groups(a) then groups(b) yields a followed by b.
			Validate.paramNotNull(groups,"groups");
			this.groupNames.addAll(groups);
			return this;
		}
		@Override
		public Builder organizationId(String id) {
			// Null-checks the id before delegating to the parent builder.
			Validate.paramNotNull(id,"OrganizationId");
			super.organizationId(id);
			return this;
		}
		@Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}
		@Override
		public RemovePoliciesFromGroups build() {
			return new RemovePoliciesFromGroups(this);
		}
		
	}

}
