/*
 * Builds a request for the users of one organization; it has no fields of its own and relies on
 * the organization id and override configuration kept by StratusRequest.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;

public class ListOrganizationUsersRequest extends StratusRequest {

  public interface Builder extends StratusRequest.Builder {

    @Override
    Builder organizationId(String organizationId);

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    ListOrganizationUsersRequest build();
  }

  public ListOrganizationUsersRequest(BuilderImpl builder) {
    super(builder);
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

    private BuilderImpl() {
    }

    /**
     * Lets toBuilder start a new builder from an existing request's base settings.
     */
    private BuilderImpl(ListOrganizationUsersRequest model) {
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
    public ListOrganizationUsersRequest build() {
      // Throws SdkLocalException when organizationId was never set or was set to null; only null
      // is tested, so an empty id gets through.
      if (organizationId() == null) {
        throw SdkLocalException
            .builder()
            .message("missing 'organizationId'")
            .build();
      }
      return new ListOrganizationUsersRequest(this);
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
