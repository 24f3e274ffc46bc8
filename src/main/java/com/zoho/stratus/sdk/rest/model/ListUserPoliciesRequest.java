/*
 * Builds a request for the policies of one user, adding the user's zuid to the organization id and
 * override configuration kept by StratusRequest. The zuid and organization id setters pass their
 * arguments through Validate.paramNotNull. build copies the zuid into the final field with no
 * further check.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListUserPoliciesRequest extends StratusRequest {

  /**
   * Null when user(...) was never called, since build does not require it.
   */
  private final String userZuid;

  public interface Builder extends StratusRequest.Builder {

    /**
     * Zuid of the user whose policies are listed
     */
    Builder user(String userZuid);

    @Override
    Builder organizationId(String organizationId);

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    ListUserPoliciesRequest build();
  }

  public ListUserPoliciesRequest(BuilderImpl builder) {
    super(builder);
    this.userZuid = builder.userZuid;
  }

  public String getUserZuid() {
    return userZuid;
  }

  public static Builder builder() {
    return new BuilderImpl();
  }

  @Override
  public Builder toBuilder() {
    return new BuilderImpl(this);
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

    private String userZuid;

    private BuilderImpl() {
    }

    /**
     * Package-private copy constructor behind toBuilder; it carries the zuid and base settings
     * over.
     */
    BuilderImpl(ListUserPoliciesRequest model) {
      super(model);
      this.userZuid = model.userZuid;
    }

    @Override
    public Builder user(String userZuid) {
      this.userZuid = Validate.paramNotNull(userZuid, "user");
      return this;
    }

    @Override
    public Builder organizationId(String organizationId) {
      // The id is checked before being handed to the base builder. The check's return value is
      // ignored because the original argument is passed on.
      Validate.paramNotNull(organizationId, "OrganizationId");
      super.organizationId(organizationId);
      return this;
    }

    @Override
    public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
      super.overrideConfiguration(overrideConfiguration);
      return this;
    }

    @Override
    public ListUserPoliciesRequest build() {
      // Makes no further check.
      return new ListUserPoliciesRequest(this);
    }
  }

}
