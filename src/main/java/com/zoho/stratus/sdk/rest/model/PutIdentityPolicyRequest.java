/*
 * Immutable request that carries a policy name and a Policy, with no bucket involved, plus the
 * organization id and override configuration held by StratusRequest. A Builder from builder() or
 * toBuilder() gathers the two values. Each setter runs its value through Validate.paramNotNull.
 * build() then rejects an empty policy name or an absent policy before handing the builder to the
 * constructor. The two checks run in that order, so a builder missing both values reports the
 * policy name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutIdentityPolicyRequest extends StratusRequest {

	/**
	 * Identifies the identity policy by name; the request carries this name in place of a bucket.
	 */
	private final String policyName;

	private final Policy policy;

	/**
	 * Copies both builder fields as they are; because BuilderImpl is private, outside code reaches
	 * this only through build(), which checks both fields first.
	 */
	public  PutIdentityPolicyRequest(BuilderImpl builder){
		super(builder);
		this.policyName=builder.policyName;
		this.policy=builder.policy;
	}


	public String getPolicyName() {
		return this.policyName;
	}

	public Policy getPolicy() {
		return this.policy;
	}

	//From this instance to builder
	public Builder toBuilder(){ return new BuilderImpl(this); }

	//Builder creation when the user creates putIdentityPolicyRequest
	public static Builder builder() {
		return new BuilderImpl();
	}

	public interface Builder extends StratusRequest.Builder{
		Builder policyName(String policyName);

		Builder policy(Policy policy);

		/**
		 * Narrows the return type to this Builder so policyName and policy can still be chained
		 * after this call.
		 */
		@Override
		Builder organizationId(String id);

		@Override
		Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

		@Override
		PutIdentityPolicyRequest build();
	}

	private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

		private String policyName;
		private Policy policy;
		private BuilderImpl() {
			super();
		}

		//From instance to builder
		private BuilderImpl(PutIdentityPolicyRequest PutIdentityPolicyRequest) {
			// The parent constructor takes the organization id and override settings from the
			// source request.
			super(PutIdentityPolicyRequest);
			this.policyName = PutIdentityPolicyRequest.policyName;
			this.policy = PutIdentityPolicyRequest.policy;
		}
		
		@Override
		public Builder policyName(String policyName) {
			// Stores the result of Validate.paramNotNull, labelled 'policy name'.
			this.policyName = Validate.paramNotNull(policyName,"'policy name'");
			return this;
		}

		@Override
		public Builder policy(Policy policy) {
			// Stores the result of Validate.paramNotNull, labelled 'policy'.
			this.policy = Validate.paramNotNull(policy,"policy");
			return this;
		}

		@Override
		public Builder organizationId(String id){
			super.organizationId(id);
			return this;
		}

		@Override
		public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration){
			super.overrideConfiguration(overrideConfiguration);
			return this;
		}

		@Override
		public PutIdentityPolicyRequest build() {
			// An empty policy name is refused first, so it is the error reported when both values
			// are missing.
			if(Strings.isEmpty(policyName))
				throw SdkLocalException.builder().message("'policy name' is missing, but it is required").build();
			// Still needed after the setter's check, because a builder on which policy() was never
			// called holds null here.
			if (policy == null)
				throw SdkLocalException.builder().message("'policy' is missing, but it is required").build();
			return new PutIdentityPolicyRequest(this);
		}
	}
}
