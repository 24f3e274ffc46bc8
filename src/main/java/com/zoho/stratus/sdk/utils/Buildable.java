package com.zoho.stratus.sdk.utils;

/**
 * build() returns Object, so callers must cast to the type they expect.
 */
public interface Buildable {

    /**
     * Build the object.
     *
     * @return object reference for the result of the build
     */
    Object build();
}
