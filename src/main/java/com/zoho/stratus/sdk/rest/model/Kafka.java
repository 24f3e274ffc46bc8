package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Kafka target of bucket notifications. Its JSON fields are kept as they come, by name.
 */
public class Kafka {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    public Kafka set(String name, Object value) {
        properties.put(name, value);
        return this;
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
        return "Kafka" + properties;
    }
}
