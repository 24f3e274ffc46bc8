package com.zoho.stratus.sdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable map of typed execution attributes.
 */
public final class Attributes {

    private final Map<Attribute<?>, Object> attributes = new HashMap<>();

    public <T> Attributes putAttribute(Attribute<T> attribute, T value) {
        attributes.put(attribute, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(Attribute<T> attribute) {
        return (T) attributes.get(attribute);
    }

    /**
     * Copies the other's attributes into this one (the other's win) and returns this.
     */
    public Attributes merge(Attributes other) {
        if (other != null) {
            attributes.putAll(other.attributes);
        }
        return this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
