/*
 * Collects each JSON field Jackson meets into one map, kept in insertion order, through
 * @JsonAnySetter, and writes them back out through @JsonAnyGetter, so subclasses need no declared
 * fields. get returns null for an absent name.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A model whose JSON fields are kept as they come, by name.
 */
public abstract class JsonFields {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    public void set(String name, Object value) {
        properties.put(name, value);
    }

    public Object get(String name) {
        return properties.get(name);
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
