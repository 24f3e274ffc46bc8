package com.zoho.stratus.sdk.rest.model;

import java.util.List;

/**
 * One context key with its list of string values. Inside a Condition, ConditionSerializer writes
 * this as "key": [values].
 */
public class Context {

  private ContextKey contextKey;

  private List<String> value;

  public Context() {
  }

  public Context(ContextKey contextKey, List<String> value) {
    this.contextKey = contextKey;
    this.value = value;
  }

  public ContextKey getContextKey() {
    return contextKey;
  }

  public Context setContextKey(ContextKey contextKey) {
    this.contextKey = contextKey;
    return this;
  }

  public List<String> getValue() {
    return value;
  }

  public Context setValue(List<String> value) {
    this.value = value;
    return this;
  }

}
