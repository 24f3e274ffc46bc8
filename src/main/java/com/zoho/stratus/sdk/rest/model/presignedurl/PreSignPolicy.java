/*
 * Models a presign policy as a JSON object: Jackson writes each field under the key named in its
 * JsonProperty, and action is written with ActionSerializer. Callers fill the nested Builder. Its
 * build requires action and resources to be set, then passes itself to the constructor, which
 * takes over every builder field. The query and header parameter lists start as empty lists in the
 * builder, so a policy built without them carries empty lists rather than null.
 */
package com.zoho.stratus.sdk.rest.model.presignedurl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.rest.model.Action;
import com.zoho.stratus.sdk.rest.model.ActionSerializer;

import java.util.ArrayList;
import java.util.List;

public class PreSignPolicy {

  @JsonProperty("expiration")
  private Long expiration;

  @JsonProperty("action")
  @JsonSerialize(using= ActionSerializer.class)
  private List<Action> action;

  @JsonProperty("resource")
  private List<String> resources;

  /**
   * The constructor always replaces this initial empty list with the builder's value.
   */
  @JsonProperty("query")
  private List<PreSignPolicyParam> queryParams = new ArrayList<>();

  @JsonProperty("headers")
  private List<PreSignPolicyParam> headerParams = new ArrayList<>();

  @JsonProperty("body")
  private PreSignedPolicyBody preSignedPolicyBody;

  public PreSignPolicy(Builder builder) {
    this.expiration = builder.expiration;
    this.headerParams = builder.headerParams;
    this.queryParams = builder.queryParams;
    this.preSignedPolicyBody = builder.preSignedPolicyBody;
    this.action = builder.action;
    this.resources = builder.resources;
  }

  public Long getExpiration() {
    return expiration;
  }

  public List<Action> getAction() {
    return action;
  }

  public List<String> getResources() {
    return resources;
  }

  public List<PreSignPolicyParam> getQueryParams() {
    return queryParams;
  }

  public List<PreSignPolicyParam> getHeaderParams() {
    return headerParams;
  }

  public PreSignedPolicyBody getPreSignedPolicyBody() {
    return preSignedPolicyBody;
  }

  public static Builder builder() {
    return new Builder();
  }
  public static class Builder {
    private Long expiration;
    private List<Action> action;

    private List<String> resources;

    /**
     * Starts empty so that an unset query list is empty, not null. Calling setQueryParams(null)
     * still stores null.
     */
    private List<PreSignPolicyParam> queryParams = new ArrayList<>();

    private List<PreSignPolicyParam> headerParams = new ArrayList<>();

    private PreSignedPolicyBody preSignedPolicyBody;

    public Builder() {
    }

    public Builder setExpiration(Long expiration) {
      this.expiration = expiration;
      return this;
    }

    /**
     * The list is kept as passed, so later changes to it show up in the built policy.
     */
    public Builder setAction(List<Action> action) {
      this.action = action;
      return this;
    }

    public Builder setResources(List<String> resources) {
      this.resources = resources;
      return this;
    }

    public Builder setQueryParams(List<PreSignPolicyParam> queryParams) {
      this.queryParams = queryParams;
      return this;
    }

    public Builder setHeaderParams(List<PreSignPolicyParam> headerParams) {
      this.headerParams = headerParams;
      return this;
    }

    public Builder setPreSignedPolicyBody(PreSignedPolicyBody preSignedPolicyBody) {
      this.preSignedPolicyBody = preSignedPolicyBody;
      return this;
    }

    public PreSignPolicy build() {

      // Only null is rejected here: an empty action or resources list passes, and expiration and
      // the body may stay null. Each failure builds an SdkLocalException with a message naming the
      // field and throws it.
      if (action == null) {
        throw SdkLocalException.builder().message("'action' is missing, but it is required").build();
      }

      if (resources == null) {
        throw SdkLocalException.builder().message("'resources' is missing, but it is required").build();
      }
      return new PreSignPolicy(this);
    }
  }
}
