/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.utils;

import java.util.HashMap;
import java.util.Map;

/** An immutable map of typed keys to values. */
public final class AttributeMap implements AutoCloseable {

    private final Map<Key<?>, Object> attributes;

    private AttributeMap(Map<Key<?>, Object> attributes) {
        this.attributes = attributes;
    }

    public static Builder builder() {
        return new Builder(new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) attributes.get(key);
    }

    /** This map's values win; the other fills in the keys this one lacks. */
    public AttributeMap merge(AttributeMap lowerPrecedence) {
        Map<Key<?>, Object> merged = new HashMap<>(lowerPrecedence.attributes);
        merged.putAll(attributes);
        return new AttributeMap(merged);
    }

    public Builder toBuilder() {
        return new Builder(new HashMap<>(attributes));
    }

    /** Closes every value that is AutoCloseable. */
    @Override
    public void close() {
        for (Object value : attributes.values()) {
            if (value instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) value).close();
                } catch (Exception ignored) {
                    // keep closing the others
                }
            }
        }
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    public static final class Builder {

        private final Map<Key<?>, Object> attributes;

        private Builder(Map<Key<?>, Object> attributes) {
            this.attributes = attributes;
        }

        public <T> Builder put(Key<T> key, T value) {
            attributes.put(key, value);
            return this;
        }

        public AttributeMap build() {
            return new AttributeMap(new HashMap<>(attributes));
        }
    }

    /** A typed key; keys compare by identity. */
    public abstract static class Key<T> {

        private final Class<?> valueType;

        protected Key(Class<T> valueType) {
            this.valueType = valueType;
        }

        protected Key(UnsafeValueType unsafeValueType) {
            this.valueType = unsafeValueType.valueType;
        }

        @Override
        public String toString() {
            return "Key(" + valueType.getSimpleName() + ")";
        }

        /** The raw class of a generic value type, such as Map for Map<String, List<String>>. */
        public static final class UnsafeValueType {

            private final Class<?> valueType;

            public UnsafeValueType(Class<?> valueType) {
                this.valueType = valueType;
            }
        }
    }
}
