/*
 * Collects paging, prefix and sort settings for listing the trashed objects of one bucket. Setters
 * on BuilderImpl validate each value as it arrives, and build insists on a non-empty bucket name.
 * The private constructor then copies the builder's values into final fields. toBuilder reverses
 * that copy so a request can be adjusted, for example with the next continuation token.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Represents the request object for retrieving the list of trashed objects of a bucket in Stratus
 */
public class ListTrashedObjectsRequest extends StratusRequest {

  private final String bucketName;
  /**
   * Null until maxKeys is called; the setter takes a primitive int, so once set it is never null.
   */
  private final Integer maxKeys;
  private final String prefix;
  private final String continuationToken;
  private final SortBy sortBy;
  /**
   * Both sort fields receive the builder's none default when the caller chooses nothing, so they
   * are non-null in every built request.
   */
  private final OrderBy orderBy;


  /**
   * Builder is the mutable builder for ListTrashedObjectsRequest.
   */
  public interface Builder extends StratusRequest.Builder {


    /**
     * Name of the bucket contains that trashed  objects to list
     */
    Builder bucketName(String bucketName);

    /**
     * Limits the results to this number.
     */
    Builder maxKeys(int maxKeys);

    /**
     * Prepend the object path to list the contents under the prefix sub folder.
     */
    Builder prefix(String prefix);

    /**
     * Paginates response.This parameter must be the value of the returned nextContinuationToken in previous response
     */
    Builder continuationToken(String continuationToken);

    /**
     * Sorts objects by the given criteria
     */
    Builder sortBy(SortBy sortBy);

    /**
     * Description:This parameter orders object by ascending or descending of the objects.
     */
    Builder orderBy(OrderBy orderBy);

    @Override
    Builder organizationId(String organizationId);

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    ListTrashedObjectsRequest build();
  }

  /**
   * Reachable only through BuilderImpl.build, so the bucket-name check always runs first.
   */
  private ListTrashedObjectsRequest(BuilderImpl builder) {
    super(builder);
    this.bucketName = builder.bucketName;
    this.maxKeys = builder.maxKeys;
    this.prefix = builder.prefix;
    this.continuationToken = builder.continuationToken;
    this.sortBy = builder.sortBy;
    this.orderBy = builder.orderBy;
  }

  public String getBucketName() {
    return bucketName;
  }

  public Integer getMaxKeys() {
    return maxKeys;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getContinuationToken() {
    return continuationToken;
  }

  public SortBy getSortBy() {
    return sortBy;
  }

  public OrderBy getOrderBy() {
    return orderBy;
  }

  public static Builder builder() {
    return new BuilderImpl();
  }

  @Override
  public Builder toBuilder() {
    return new BuilderImpl(this);
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

    private String bucketName;
    private Integer maxKeys;
    private String prefix;
    private String continuationToken;
    /**
     * Both default to the none constant, so a request built without sorting still carries non-null
     * sort and order values.
     */
    private SortBy sortBy = SortBy.none;
    private OrderBy orderBy = OrderBy.none;

    private BuilderImpl() {
    }

    /**
     * Copies all six fields plus the base settings. A new field must be added here and in the
     * request constructor to survive toBuilder.
     */
    private BuilderImpl(ListTrashedObjectsRequest model) {
      super(model);
      this.bucketName = model.bucketName;
      this.maxKeys = model.maxKeys;
      this.prefix = model.prefix;
      this.continuationToken = model.continuationToken;
      this.sortBy = model.sortBy;
      this.orderBy = model.orderBy;
    }

    @Override
    public Builder bucketName(String bucket) {
      this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
      return this;
    }

    @Override
    public Builder maxKeys(int maxKeys) {
      // The int is checked by Validate.isPositive and auto-boxed into the Integer field; for
      // example, maxKeys(50) stores 50.
      this.maxKeys = Validate.isPositive(maxKeys, "'maxKeys'");
      return this;
    }

    @Override
    public Builder prefix(String prefix) {
      this.prefix = Validate.paramNotNull(prefix, "'prefix'");
      return this;
    }

    @Override
    public Builder continuationToken(String continuationToken) {
      // Takes the nextContinuationToken of a previous response to fetch the following page; the
      // value passes through Validate.paramNotNull first.
      this.continuationToken = Validate.paramNotNull(continuationToken, "'continuationToken'");
      return this;
    }

    @Override
    public Builder sortBy(SortBy by) {
      this.sortBy = Validate.paramNotNull(by, "'sortBy'");
      return this;
    }

    @Override
    public Builder orderBy(OrderBy by) {
      this.orderBy = Validate.paramNotNull(by, "'orderBy'");
      return this;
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
    public ListTrashedObjectsRequest build() {
      // bucketName starts null, so a builder whose bucketName setter was never called fails here
      // with SdkLocalException, as does one given an empty name.
      if (Strings.isEmpty(bucketName)) {
        throw SdkLocalException.builder()
            .message("'bucket name' is missing, but it is required")
            .build();
      }

      return new ListTrashedObjectsRequest(this);
    }
  }
}
