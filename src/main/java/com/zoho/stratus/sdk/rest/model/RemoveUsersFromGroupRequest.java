/*
 * Represents a request that takes users, given as id strings, out of a named group. The Builder
 * interface exposes groupName, users and the inherited organization and override settings, which
 * BuilderImpl stores. build() passes the builder straight to the constructor. Neither the group
 * name nor the user list is required at build time, so either may be null or empty in the result.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

public class RemoveUsersFromGroupRequest extends StratusRequest{
	private final String groupName;
	private final List<String> userId ;

	public RemoveUsersFromGroupRequest(BuilderImpl builder) {
		super(builder);
		this.groupName = builder.groupName;
		this.userId = builder.userId;
	}
	public String getGroupName() {
		return groupName;
	}
	/**
	 * Returns the list held in the userId field under the getter name getUser_ids.
	 */
	public List<String> getUser_ids() {
		return userId;
	}
	
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}
	
	public static Builder builder() {
		return new BuilderImpl();
	}
	
	public interface Builder extends StratusRequest.Builder{
		Builder groupName(String name);
		Builder users(List<String> users);
		@Override
		Builder organizationId(String id);
		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
		@Override
		RemoveUsersFromGroupRequest build();
	}
	
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{

		private String groupName;
		/**
		 * Preset to an empty list so users() can append, and a build without users yields an empty
		 * list.
		 */
		private List<String> userId = new ArrayList<>();
		BuilderImpl() {}
		BuilderImpl(RemoveUsersFromGroupRequest model) {
			super(model);
			this.groupName = model.groupName;
			// Copying decouples the new builder's list from the request it was made from.
			this.userId = new ArrayList<>(model.userId);
		}
		@Override
		public Builder groupName(String name) {
			this.groupName = Validate.paramNotNull(name,"groupName");
			return this;
		}
		@Override
		public Builder users(List<String> users) {
			// Appends to earlier additions rather than replacing them, so two calls with two ids
			// each give four ids.
			this.userId.addAll(users);
			return this;
		}
		@Override
		public Builder organizationId(String id) {
			// Checks the id with Validate.paramNotNull before the parent builder stores it.
			Validate.paramNotNull(id,"organzationId");
			super.organizationId(id);
			return this;
		}
		@Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}
		@Override
		public RemoveUsersFromGroupRequest build() {
			return new RemoveUsersFromGroupRequest(this);
		}
		
	}
	

}
