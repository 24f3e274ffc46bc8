/*
 * Request to close an organization, with an optional forceDelete flag on top of the StratusRequest
 * base settings. A BuilderImpl from builder() or toBuilder() collects the values through the
 * Builder interface, and build() checks for an organization id before creating the request.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;

public class CloseOrganizationRequest extends StratusRequest {

  private final Boolean forceDelete;

  public CloseOrganizationRequest(CloseOrganizationRequest.BuilderImpl builder) {
    super(builder);

    this.forceDelete = builder.forceDelete;
  }

  public Boolean forceDelete() {
    return forceDelete;
  }

  @Override
  public CloseOrganizationRequest.Builder toBuilder() {
    return new CloseOrganizationRequest.BuilderImpl(this);
  }

  public static CloseOrganizationRequest.Builder builder() {
    return new CloseOrganizationRequest.BuilderImpl();
  }

  /**
   * Each override narrows the return type so chained calls stay on this Builder.
   */
  public interface Builder extends StratusRequest.Builder {
    @Override
    CloseOrganizationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    CloseOrganizationRequest.Builder organizationId(String id);

    CloseOrganizationRequest.Builder forceDelete(Boolean forceDelete);

    @Override
    CloseOrganizationRequest build();
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements CloseOrganizationRequest.Builder {

    /**
     * Kept here as well as in the base builder, because build() checks this copy.
     */
    private String organizationId;

    private Boolean forceDelete;

    private BuilderImpl() {
    }

    /**
     * Copies the base state and forceDelete only, so build() on a builder made this way throws
     * unless organizationId is called on it.
     */
    private BuilderImpl(CloseOrganizationRequest model) {
      super(model);
      this.forceDelete = model.forceDelete();
    }

    @Override
    public CloseOrganizationRequest.Builder organizationId(String id) {
      // Stores the id for the check in build() and also hands it to the base builder.
      this.organizationId = id;
      super.organizationId(id);
      return this;
    }


    @Override
    public CloseOrganizationRequest.Builder forceDelete(Boolean forceDelete) {
      this.forceDelete = forceDelete;
      return this;
    }

    @Override
    public CloseOrganizationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
      super.overrideConfiguration(overrideConfiguration);
      return this;
    }

    @Override
    public CloseOrganizationRequest build() {
      // A missing id raises SdkLocalException with the message missing 'organizationId', before
      // any request object is created.
      if (organizationId == null) {
        throw SdkLocalException.builder()
            .message("missing 'organizationId'")
            .build();
      }
      return new CloseOrganizationRequest(this);
    }
  }
}
