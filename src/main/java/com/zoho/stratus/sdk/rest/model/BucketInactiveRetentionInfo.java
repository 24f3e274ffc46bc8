/*
 * Carries a bucket's inactive retention day count. It is read from JSON through the annotated
 * private constructor, or built in code through Builder. The range check lives only in build,
 * which rejects counts of zero or less. toBuilder seeds a new builder with the current count so a
 * changed copy can be built.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BucketInactiveRetentionInfo {

  @JsonProperty("inactive_retention_days")
  private final int inactiveRetentionDays;

  /**
   * The JsonProperty annotation marks inactive_retention_days as required. No range check runs on
   * this path.
   */
  private BucketInactiveRetentionInfo(
      @JsonProperty(value = "inactive_retention_days", required = true)
      int inactiveRetentionDays
  ) {
    this.inactiveRetentionDays = inactiveRetentionDays;
  }

  /**
   * Reached through BuilderImpl.build, after that method's range check has passed.
   */
  public BucketInactiveRetentionInfo(BuilderImpl builder) {
    this.inactiveRetentionDays = builder.inactiveRetentionDays;
  }

  public int getInactiveRetentionDays() {
    return inactiveRetentionDays;
  }

  public Builder toBuilder() {
    return new BuilderImpl(this);
  }

  public static Builder builder() {
    return new BuilderImpl();
  }

  public interface Builder {

    Builder inactiveRetentionDays(int inactiveRetentionDays);

    BucketInactiveRetentionInfo build();

  }

  public static final class BuilderImpl implements Builder {

    private int inactiveRetentionDays;

    private BuilderImpl() { }

    private BuilderImpl(BucketInactiveRetentionInfo model) {

      this.inactiveRetentionDays = model.inactiveRetentionDays;
    }

    @Override
    public Builder inactiveRetentionDays(int inactiveRetentionDays) {
      this.inactiveRetentionDays = inactiveRetentionDays;
      return this;
    }

    @Override
    public BucketInactiveRetentionInfo build() {
      // Zero and negative counts both fail: 0 throws SdkLocalException, while 1 builds. A builder
      // whose count was never set holds the int default 0, so it fails here too.
      if (inactiveRetentionDays <= 0) {
        throw SdkLocalException.builder()
            .message("Inactive retention days should be greater than 0").build();
      }
      return new BucketInactiveRetentionInfo(this);
    }

  }
}
