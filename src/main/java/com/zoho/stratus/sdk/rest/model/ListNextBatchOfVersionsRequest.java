/*
 * Describes a follow-up request for the next page of object versions. It holds the earlier page's
 * VersionListing plus a delete-marker flag. Callers fill it through Builder. toListVersionsRequest
 * then turns it into a plain ListVersionsRequest, copying bucket, key, page size and the next
 * continuation token from that earlier listing, so the previous listing carries all the paging
 * state.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListNextBatchOfVersionsRequest extends StratusRequest {

  private final VersionListing previousListing;
  /**
   * Decides whether delete markers appear in the next page; it is true unless the builder was told
   * otherwise.
   */
  private final boolean includeDeleteMarkers;

  public interface Builder extends StratusRequest.Builder {

    /**
     * If truncated is true, this contains the continuation marker to use for listing the remaining versions
     */
    Builder previousListing(VersionListing previousListing);

    /**
     * Includes the delete markers in the list
     */
    Builder isIncludeDeleteMarkers(boolean includeDeleteMarkers);

    @Override
    Builder organizationId(String organizationId);

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    ListNextBatchOfVersionsRequest build();
  }

  /**
   * Copies the builder's listing and flag into the final fields; no check is made here that a
   * listing was ever given.
   */
  public ListNextBatchOfVersionsRequest(BuilderImpl builder) {
    super(builder);
    this.previousListing = builder.previousListing;
    this.includeDeleteMarkers = builder.includeDeleteMarkers;
  }

  public VersionListing getPreviousListing() {
    return previousListing;
  }

  public boolean isIncludeDeleteMarkers() {
    return includeDeleteMarkers;
  }

  /**
   * Converts ListNextBatchOfVersionsRequest to ListVersionsRequest
   */
  public ListVersionsRequest toListVersionsRequest() {
    // Needs previousListing to be set, because bucket, key, maxVersions and token all come from
    // it. For example, a listing for bucket b and key k, with max 100 and next token t, yields a
    // ListVersionsRequest for b and k, 100 versions, starting at t. The override configuration is
    // unwrapped from its Optional and passed on as null when absent.
    return ListVersionsRequest.builder()
        .bucketName(previousListing.getBucketName())
        .key(previousListing.getKey())
        .overrideConfiguration(overrideConfiguration().orElse(null))
        .maxVersions(previousListing.getMaxVersions())
        .continuationToken(previousListing.getNextContinuationToken())
        .isIncludeDeleteMarkers(includeDeleteMarkers)
        .build();
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

    private VersionListing previousListing;
    /**
     * Starts true, so delete markers are included unless isIncludeDeleteMarkers(false) is called.
     */
    private boolean includeDeleteMarkers = true;

    private BuilderImpl() {
    }

    /**
     * Copies the base settings and both fields so that toBuilder can vary a request without
     * changing the original.
     */
    private BuilderImpl(ListNextBatchOfVersionsRequest model) {
      super(model);
      this.previousListing = model.previousListing;
      this.includeDeleteMarkers = model.includeDeleteMarkers;
    }

    @Override
    public Builder previousListing(VersionListing previousListing) {
      // The listing passes through Validate.paramNotNull before it is stored.
      this.previousListing = Validate.paramNotNull(previousListing, "'previous listing");
      return this;
    }

    @Override
    public Builder organizationId(String organizationId) {
      super.organizationId(organizationId);
      return this;
    }

    @Override
    public Builder isIncludeDeleteMarkers(boolean includeDeleteMarkers) {
      this.includeDeleteMarkers = includeDeleteMarkers;
      return this;
    }

    @Override
    public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
      super.overrideConfiguration(overrideConfiguration);
      return this;
    }

    @Override
    public ListNextBatchOfVersionsRequest build() {
      return new ListNextBatchOfVersionsRequest(this);
    }
  }

  /**
   * Creates a builder for ListNextBatchOfVersionsRequest
   */
  public static Builder builder() {
    return new BuilderImpl();
  }

  @Override
  public Builder toBuilder() {
    return new BuilderImpl(this);
  }
}
