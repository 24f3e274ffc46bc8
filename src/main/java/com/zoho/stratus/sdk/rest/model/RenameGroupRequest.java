/*
 * Describes a request to rename a group from an old name to a new one. Setters on BuilderImpl pass
 * each name and the organization id through Validate.paramNotNull. build() then requires both
 * names to be set, throwing SdkLocalException otherwise, before constructing the request from the
 * builder. Both builder constructors are private, so builders come only from builder() or
 * toBuilder().
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Validate;

public class RenameGroupRequest extends StratusRequest{
	private final String oldGroupName;
	private final String newGroupName;
	public RenameGroupRequest(BuilderImpl builder) {
		super(builder);
		this.oldGroupName = builder.oldGroupName;
		this.newGroupName = builder.newGroupName;
	}

	public String getOldGroupName() {
		return oldGroupName;
	}

	public String getNewGroupName() {
		return newGroupName;
	}
	
	/**
	 * Starts a builder that already holds both names and the inherited fields, so a caller can
	 * change just one of them.
	 */
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}
	
	public static Builder builder() {
		return new BuilderImpl();
	}
	
	public interface Builder extends StratusRequest.Builder{
		Builder oldName(String name);
		Builder newName(String name);
		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);
		@Override
		Builder organizationId(String id);
		@Override
		RenameGroupRequest build();
	}
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{
		private String oldGroupName;
		private String newGroupName;
		
		private BuilderImpl() {}
		private BuilderImpl(RenameGroupRequest model) {
			super(model);
			this.oldGroupName = model.oldGroupName;
			this.newGroupName = model.newGroupName;
		}
		
		@Override
		public Builder oldName(String name) {
			// The old name is stored as given once Validate.paramNotNull has seen it; no emptiness
			// or equality check against the new name is made.
			this.oldGroupName = Validate.paramNotNull(name,"oldgroupName");
			return this;
		}

		@Override
		public Builder newName(String name) {
			this.newGroupName = Validate.paramNotNull(name,"newGroupName");
			return this;
		}

		@Override
		public Builder organizationId(String id) {
			Validate.paramNotNull(id,"organizationId");
			super.organizationId(id);
			return this;
		}

		@Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}

		@Override
		public RenameGroupRequest build() {
			// Only null is tested, so an empty string set through oldName() passes. The old name
			// is checked first, so when both names are missing the exception mentions the old
			// group name.
			if(this.oldGroupName==null) {
				throw SdkLocalException.builder().message("missing 'old Group Name'").build();
			}
			// Reached only when an old name is present, so the message about the new name means
			// only that one is absent.
			if(this.newGroupName==null) {
				throw SdkLocalException.builder().message("missing 'new Group Name'").build();
			}
			return new RenameGroupRequest(this);
		}
		
	}
	
	
	
	
	

}
