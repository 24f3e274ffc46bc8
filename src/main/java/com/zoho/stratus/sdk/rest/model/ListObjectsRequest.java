/*
 * Holds the immutable parameters for listing objects in a bucket: paging (maxKeys,
 * continuationToken), filters (prefix, contains, afterEpochMilli, delimiter, one-level listing),
 * sorting and delete-marker inclusion. Values are collected in BuilderImpl and copied field by
 * field into final fields by the private constructor, then read back through getters. toBuilder
 * copies them back so a request can be varied, for instance with the next page's token. build
 * rejects a null or empty bucket name, so every instance it returns names a bucket.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Optional;

@Immutable
public class ListObjectsRequest extends StratusRequest {

  private final String bucketName;
  /**
   * Null means the caller set no limit; the builder stores any Integer, null included, without a
   * range check.
   */
  private final Integer maxKeys;
  private final String prefix;
  /**
   * May stay null; it is only exposed wrapped in an Optional.
   */
  private final String clientPortalZaid;
  private final String continuationToken;
  private final SortBy sortBy;
  private final OrderBy orderBy;
  /**
   * Stays 0 when afterEpochMilli is never called, because a long field defaults to zero.
   */
  private final long afterEpochMilli;
  private final String contains;
  private final boolean isOneLevelListingEnabled;
  private final  String delimiter;
  private final boolean includeDeleteMarkers;

  public interface Builder extends StratusRequest.Builder {

    /**
     * Name of the bucket contains that objects to list
     */
    Builder bucketName(String bucketName);

    /**
     * Limits the results to this number.
     */
    Builder maxKeys(Integer maxKeys);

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

    /**
     * List only objects created/modified after the given epoch time in milli seconds
     */
    Builder afterEpochMilli(long afterEpochMilli);

    /**
     * List only objects names containing given value
     */
    Builder contains(String contains);


    /**
     * List objects only in current sub-path
     * Parameter to disable ListObjects API from listing objects from sub-path.
     */
    Builder listOnlyOneLevel(boolean isOneLevelListingEnabled);

    /**
     * Portal zaid of bucket owner
     */
    Builder withClientPortalZaid(String clientPortalZaid);

    /**
     * A delimiter is a character you use to group keys
     */
    Builder delimiter(String  delimiter);

    /**
     * Lists all delete markers in the list
     */
    Builder isIncludeDeleteMarkers(boolean includeDeleteMarkers);

    @Override
    Builder organizationId(String organizationId);

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    @Override
    ListObjectsRequest build();
  }

  /**
   * Private, so instances come only from BuilderImpl.build, which checks the bucket name first.
   */
  private ListObjectsRequest(BuilderImpl builder) {
    super(builder);
    this.bucketName = builder.bucketName;
    this.maxKeys = builder.maxKeys;
    this.prefix = builder.prefix;
    this.continuationToken = builder.continuationToken;
    this.sortBy = builder.sortBy;
    this.orderBy = builder.orderBy;
    this.afterEpochMilli = builder.afterEpochMilli;
    this.contains = builder.contains;
    this.isOneLevelListingEnabled = builder.isOneLevelListingEnabled;
    this.clientPortalZaid = builder.clientPortalZaid;
    this.delimiter = builder.delimiter;
    this.includeDeleteMarkers = builder.includeDeleteMarkers;
  }

  public String getDelimiter() {
    return delimiter;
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

  public long getAfterEpochMilli() {
    return afterEpochMilli;
  }

  public String getContains() {
    return contains;
  }

  public boolean isOneLevelListingEnabled() {
    return isOneLevelListingEnabled;
  }

  /**
   * Returns an empty Optional when no zaid was set or when null was passed to
   * withClientPortalZaid.
   */
  public Optional<String> getClientPortalZaid() {
    return Optional.ofNullable(clientPortalZaid);
  }

  public boolean isIncludeDeleteMarkers() {
    return includeDeleteMarkers;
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
     * Sort and order default to the none constant rather than null, so the getters return a value
     * even when the caller never chooses one.
     */
    private SortBy sortBy = SortBy.none;
    private OrderBy orderBy = OrderBy.none;
    private long afterEpochMilli;
    private String contains;
    /**
     * One-level listing is off by default; the flag changes only through listOnlyOneLevel.
     */
    private boolean isOneLevelListingEnabled = false;
    private String clientPortalZaid;
    private String delimiter;
    /**
     * Delete markers are included unless isIncludeDeleteMarkers(false) is called.
     */
    private boolean includeDeleteMarkers = true;

    private BuilderImpl() {
    }

    /**
     * Copies all twelve fields of the model plus the base settings. A field added to the request
     * must also be copied here and in the request constructor, or toBuilder drops it.
     */
    private BuilderImpl(ListObjectsRequest model) {
      super(model);
      this.bucketName = model.bucketName;
      this.maxKeys = model.maxKeys;
      this.prefix = model.prefix;
      this.continuationToken = model.continuationToken;
      this.sortBy = model.sortBy;
      this.orderBy = model.orderBy;
      this.afterEpochMilli = model.afterEpochMilli;
      this.contains = model.contains;
      this.isOneLevelListingEnabled = model.isOneLevelListingEnabled;
      this.clientPortalZaid = model.clientPortalZaid;
      this.delimiter =model.delimiter;
      this.includeDeleteMarkers = model.includeDeleteMarkers;
    }

    @Override
    public Builder bucketName(String bucket) {
      // Only null is screened here; build adds the check that rejects an empty name.
      this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
      return this;
    }

    @Override
    public Builder maxKeys(Integer maxKeys) {
      this.maxKeys = maxKeys;
      return this;
    }

    @Override
    public Builder prefix(String prefix) {
      this.prefix = Validate.paramNotNull(prefix, "'prefix'");
      return this;
    }

    @Override
    public Builder delimiter(String delimiter) {
      this.delimiter = Validate.paramNotNull(delimiter, "'delimiter'");
      return this;
    }

    @Override
    public Builder isIncludeDeleteMarkers(boolean includeDeleteMarkers) {
      this.includeDeleteMarkers = includeDeleteMarkers;
      return this;
    }

    @Override
    public Builder continuationToken(String continuationToken) {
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
    public Builder afterEpochMilli(long afterEpochMill) {
      // The value passes through Validate.isPositive before it is stored, so an explicit call must
      // satisfy that check. Never calling this setter leaves 0.
      this.afterEpochMilli = Validate.isPositive(afterEpochMill, "afterEpochMilli");
      return this;
    }

    @Override
    public Builder contains(String contain) {
      this.contains = Validate.paramNotNull(contain, "contains");
      return this;
    }

    @Override
    public Builder listOnlyOneLevel(boolean isOneLevelListingEnabled) {
      this.isOneLevelListingEnabled = isOneLevelListingEnabled;
      return this;
    }

    @Override
    public Builder withClientPortalZaid(String clientPortalZaid) {
      // Unlike the other string setters, this one stores its argument as given, so null later
      // reads as an empty Optional.
      this.clientPortalZaid = clientPortalZaid;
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
    public ListObjectsRequest build() {
      // Strings.isEmpty also covers the never-set case, since bucketName starts null. The
      // SdkLocalException is thrown before any request object exists.
      if (Strings.isEmpty(bucketName)) {
        throw SdkLocalException.builder()
            .message("'bucket name' is missing, but it is required")
            .build();
      }

      return new ListObjectsRequest(this);
    }
  }
}
