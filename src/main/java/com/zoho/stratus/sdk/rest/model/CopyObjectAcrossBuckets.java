/*
 * Request to copy an object from one bucket to another, optionally a given version, with the base
 * StratusRequest settings. A BuilderImpl from builder() or toBuilder() collects the source bucket,
 * target bucket, current key, copyTo and versionId. Its setters pass the first four through
 * Validate.paramNotNull, and build() checks with Validate.state and Strings.notEmpty that those
 * four are non-empty before constructing the request. versionId is never checked and may stay
 * null.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

@Immutable
public class CopyObjectAcrossBuckets extends StratusRequest {

  private final String bucketName;

  private final String targetBucketName;

  private final String currentKey;

  private final String copyTo;

  private final String versionId;

  public CopyObjectAcrossBuckets(CopyObjectAcrossBuckets.BuilderImpl builder) {
    super(builder);

    this.bucketName = builder.bucketName;
    this.currentKey = builder.currentKey;
    this.copyTo = builder.copyTo;
    this.targetBucketName = builder.targetBucketName;
    this.versionId = builder.versionId;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getTargetBucketName() {
    return targetBucketName;
  }

  /**
   * Returns the value set through currentKey.
   */
  public String getKey() {
    return currentKey;
  }

  public String getCopyTo() {
    return copyTo;
  }


  public String getVersionId() {
    return versionId;
  }

  @Override
  public CopyObjectAcrossBuckets.Builder toBuilder() {
    return new CopyObjectAcrossBuckets.BuilderImpl(this);
  }

  public static CopyObjectAcrossBuckets.Builder builder() {
    return new CopyObjectAcrossBuckets.BuilderImpl();
  }

  public interface Builder extends StratusRequest.Builder {
    Builder bucketName(String bucketName);

    @Override
    Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

    CopyObjectAcrossBuckets.Builder targetBucketName(String bucketName);

    Builder currentKey(String currentKey);

    Builder copyTo(String copyTo);

    @Override
    Builder organizationId(String id);

    Builder versionId(String versionId);

    @Override
    CopyObjectAcrossBuckets build();
  }

  public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

    private String bucketName;

    private String targetBucketName;

    private String currentKey;

    private String copyTo;

    private String versionId;

    private BuilderImpl() {
    }

    /**
     * Copies all five fields plus the base state, so toBuilder() yields a builder that can adjust
     * an existing request.
     */
    private BuilderImpl(CopyObjectAcrossBuckets model) {
      super(model);
      this.bucketName = model.bucketName;
      this.targetBucketName = model.targetBucketName;
      this.currentKey = model.currentKey;
      this.copyTo = model.copyTo;
      this.versionId = model.versionId;
    }

    @Override
    public CopyObjectAcrossBuckets.Builder bucketName(String bucketName) {
      // The value returned by Validate.paramNotNull is what gets stored.
      this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
      return this;
    }

    @Override
    public Builder targetBucketName(String bucketName) {
      this.targetBucketName = Validate.paramNotNull(bucketName, "'target bucket'");
      return this;

    }

    @Override
    public CopyObjectAcrossBuckets.Builder currentKey(String key) {
      this.currentKey = Validate.paramNotNull(key, "'current key'");
      return this;
    }

    @Override
    public CopyObjectAcrossBuckets.Builder copyTo(String copyTo) {
      this.copyTo = Validate.paramNotNull(copyTo, "'copyTo key'");
      return this;
    }


    @Override
    public CopyObjectAcrossBuckets.Builder versionId(String versionId) {
      // Unlike the other four setters, this one does no check, and build() does not require a
      // version.
      this.versionId = versionId;
      return this;
    }


    @Override
    public Builder organizationId(String id) {
      // Delegates to the base builder and returns this, so chained calls keep the
      // CopyObjectAcrossBuckets.Builder type.
      super.organizationId(id);
      return this;
    }


    @Override
    public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
      super.overrideConfiguration(overrideConfiguration);
      return this;
    }

    @Override
    public CopyObjectAcrossBuckets build() {
      // These four checks run before the constructor, in this order; versionId and organizationId
      // are not required here.
      Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
      Validate.state(Strings.notEmpty(targetBucketName), "'target bucketName' cannot be empty");
      Validate.state(Strings.notEmpty(currentKey), "'current-key' cannot be empty");
      Validate.state(Strings.notEmpty(copyTo), "'copyTo' cannot be empty");
      return new CopyObjectAcrossBuckets(this);
    }
  }
}
