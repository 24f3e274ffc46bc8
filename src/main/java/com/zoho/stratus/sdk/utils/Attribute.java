package com.zoho.stratus.sdk.utils;

/**
 * A typed key of {@link Attributes}. Keys compare by identity.
 */
public final class Attribute<T> {

    private final String name;

    public Attribute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
