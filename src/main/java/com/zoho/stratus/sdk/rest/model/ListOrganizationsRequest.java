/*
 * Builds a request to list organizations, carrying only the override configuration from
 * StratusRequest and adding no fields or checks.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

public class ListOrganizationsRequest extends StratusRequest {

  /**
   * Only overrideConfiguration is narrowed to return this Builder, so it chains without a cast.
   */
  public interface Builder extends StratusRequest.Builder {

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    ListOrganizationsRequest build();
  }


  public ListOrganizationsRequest(BuilderImpl builder) {
    super(builder);
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

    private BuilderImpl() {
    }

    private BuilderImpl(ListOrganizationsRequest model) {
      super(model);
    }


    @Override
    public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
      super.overrideConfiguration(overrideConfiguration);
      return this;
    }

    @Override
    public ListOrganizationsRequest build() {
      // No validation happens, so any builder state produces a request.
      return new ListOrganizationsRequest(this);
    }
  }

  @Override
  public Builder toBuilder() {
    return new BuilderImpl(this);
  }


  public static Builder builder() {
    return new BuilderImpl();
  }
}
