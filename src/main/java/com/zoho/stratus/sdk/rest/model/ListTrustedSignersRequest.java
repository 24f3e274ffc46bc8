/*
 * Builds a request to list trusted signers, with no fields beyond the organization id and override
 * configuration kept by StratusRequest.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

public class ListTrustedSignersRequest extends StratusRequest {

  public interface Builder extends StratusRequest.Builder {
    @Override
    Builder organizationId(String organizationId);

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    ListTrustedSignersRequest build();
  }

  public ListTrustedSignersRequest(BuilderImpl builder) {
    super(builder);
  }

  @Override
  public Builder toBuilder() {
    return new BuilderImpl(this);
  }


  public static Builder builder() {
    return new BuilderImpl();
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

    private BuilderImpl() {
    }

    /**
     * Lets toBuilder start from an existing request's base settings.
     */
    private BuilderImpl(ListTrustedSignersRequest model) {
      super(model);
    }

    @Override
    public Builder organizationId(String organizationId) {
      super.organizationId(organizationId);
      return this;
    }

    @Override
    public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
      super.overrideConfiguration(overrideConfiguration);
      return this;
    }

    @Override
    public ListTrustedSignersRequest build() {
      // No checks are made, so build succeeds even without an organization id.
      return new ListTrustedSignersRequest(this);
    }
  }

}
