/*
 * One bucket entry in a BucketListing, with every field set once by the constructor from JSON. The
 * JSON names mix styles: name, version_enabled and created_at are snake_case, while
 * defaultEncryption, previewEnabled and indexingEnabled are camelCase. Each parameter must
 * therefore keep its exact annotation to bind.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.Immutable;

import java.util.Date;

@Immutable
public class BucketSummary {

  private final String name;
  private final boolean versioning;
  private final boolean defaultEncryption;
  private final Date createdAt;
  private final boolean previewEnabled;
  private final boolean indexingEnabled;

  /**
   * Booleans missing from the JSON become false, and a missing name or created_at becomes null,
   * because Jackson supplies default values for absent creator properties.
   */
  public BucketSummary(
      @JsonProperty("name") String name,
      @JsonProperty("version_enabled") boolean versioning,
      @JsonProperty("defaultEncryption") boolean defaultEncryption,
      @JsonProperty("created_at")
      @JsonFormat(shape = JsonFormat.Shape.STRING,
          pattern = "dd-MM-yyyy hh:mm:ss a") Date createdAt,
      @JsonProperty("previewEnabled") boolean previewEnabled,
      @JsonProperty("indexingEnabled") boolean indexingEnabled
  ) {
    this.name = name;
    this.versioning = versioning;
    this.defaultEncryption = defaultEncryption;
    this.createdAt = createdAt;
    this.previewEnabled = previewEnabled;
    this.indexingEnabled = indexingEnabled;

  }

  public String getName() {
    return name;
  }

  public boolean isVersioningEnabled() {
    return versioning;
  }

  public boolean isDefaultEncryption() {
    return defaultEncryption;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public boolean isPreviewEnabled() {
    return previewEnabled;
  }

  public boolean isIndexingEnabled() {
    return indexingEnabled;
  }
}
