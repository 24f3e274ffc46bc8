/*
 * Accumulates a Name(key=value, ...) string in one StringBuilder: builder opens it with the class
 * name, add appends non-null fields, and build closes it, so build is the last call. Example:
 * builder("Req").add("a", 1).add("b", null).add(" c ", "x").build() gives "Req(a=1, c=x)".
 */
package com.zoho.stratus.sdk.utils;

/**
 * Builds {@code Name(key=value, key=value)} strings for toString methods.
 */
public final class ToString {

    private final StringBuilder result;
    private boolean first = true;

    private ToString(String className) {
        this.result = new StringBuilder(className).append('(');
    }

    public static ToString builder(String className) {
        return new ToString(className);
    }

    public ToString add(String fieldName, Object field) {
        if (field != null) {
            if (!first) {
                result.append(", ");
            }
            result.append(fieldName.trim()).append('=').append(field);
            first = false;
        }
        return this;
    }

    public String build() {
        return result.append(')').toString();
    }
}
