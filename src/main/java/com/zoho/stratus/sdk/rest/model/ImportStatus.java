package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of an import task. Its JSON fields are kept as they come, by name.
 */
public class ImportStatus implements JsonPojo {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    public ImportStatus set(String name, Object value) {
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
        return "ImportStatus" + properties;
    }
}
