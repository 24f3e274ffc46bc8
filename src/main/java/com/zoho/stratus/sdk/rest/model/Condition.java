/*
 * Holds a condition that maps each Operator to a list of Context entries. Jackson writes it
 * through ConditionSerializer, which nests each context's key and values under the operator's
 * name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Map;

@JsonSerialize(using = ConditionSerializer.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Condition extends Context {

  @JsonAnySetter
  @JsonAnyGetter
  private final Map<Operator, List<Context>> context;

  public Condition(Map<Operator, List<Context>> context) {
    this.context = context;
  }

  public Map<Operator, List<Context>> getConditions() {
    return context;
  }

}
