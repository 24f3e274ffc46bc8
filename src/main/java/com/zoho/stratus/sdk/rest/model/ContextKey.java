/*
 * Lists the context keys used in a Condition; ConditionSerializer writes name(), so the constants'
 * spelling becomes the JSON field name. fromValue looks up that exact name in a map built once
 * when the class loads, and returns null for a null or unknown name.
 */
package com.zoho.stratus.sdk.rest.model;

import java.util.HashMap;
import java.util.Map;

public enum ContextKey {

  prefix,
  delimiter,
  sse_customer_algorithm,
  storage_class,
  versionId,
  userAgent,
  referer,
  authType,
  Service,
  maxKeys,
  sourceIp
  ;

  private static final Map<String, ContextKey> CONTEXT_KEYS = new HashMap<>();
  static {
    for (ContextKey o : ContextKey.values()) {
      CONTEXT_KEYS.put(o.name(), o);
    }
  }

  public static ContextKey fromValue (String name) {
    return name != null ? CONTEXT_KEYS.get(name) : null;
  }

}
