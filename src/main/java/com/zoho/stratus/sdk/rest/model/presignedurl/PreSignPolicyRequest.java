/*
 * Wraps a PreSignPolicy in a StratusRequest so it travels with an organization id and an override
 * configuration. Callers can only obtain instances through builder() or toBuilder(), because the
 * constructor needs the private BuilderImpl. toBuilder starts a builder from this request, so a
 * copy can be edited and built again.
 */
package com.zoho.stratus.sdk.rest.model.presignedurl;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.rest.model.StratusRequest;

public class PreSignPolicyRequest extends StratusRequest {
  private final PreSignPolicy preSignPolicy;

  public PreSignPolicy getPreSignPolicy() {
    return preSignPolicy;
  }

  public PreSignPolicyRequest(BuilderImpl builder) {
    super(builder);
    this.preSignPolicy = builder.preSignedPolicy;
  }

  @Override
  public StratusRequest.Builder toBuilder() {
    return new BuilderImpl(this);
  }

  public static Builder builder() {
    return new BuilderImpl();
  }

  /**
   * Redeclares organizationId and overrideConfiguration to return this Builder, so a chain can
   * still call setPreSignPolicy and build after them.
   */
  public static interface Builder extends StratusRequest.Builder {
    public Builder setPreSignPolicy(PreSignPolicy preSignPolicy);

    public Builder organizationId(String organizationId);

    public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfig);

    public PreSignPolicyRequest build();
  }

  private static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{
    private PreSignPolicy preSignedPolicy;

    private BuilderImpl() {
    }

    /**
     * Hands the model to the base builder first, then takes over the policy reference.
     */
    private BuilderImpl(PreSignPolicyRequest model) {
      super(model);
      this.preSignedPolicy = model.preSignPolicy;
    }

    @Override
    public Builder setPreSignPolicy(PreSignPolicy preSignPolicy) {
      this.preSignedPolicy = preSignPolicy;
      return this;
    }

    @Override
    public Builder organizationId(String organizationId) {
      super.organizationId(organizationId);
      return this;
    }

    @Override
    public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfig) {
      super.overrideConfiguration(overrideConfig);
      return this;
    }

    public PreSignPolicyRequest build() {

      // The policy is the only field checked here. If it is absent, build throws an
      // SdkLocalException naming 'policy'.
      if(preSignedPolicy == null) {
        throw SdkLocalException.builder().message("'policy' is missing, but it is required").build();
      }

      return new PreSignPolicyRequest(this);
    }

  }
}
