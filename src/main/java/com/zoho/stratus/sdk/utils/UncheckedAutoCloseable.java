package com.zoho.stratus.sdk.utils;

/**
 * Similar to {@link AutoCloseable}, but {@link #close()} is not allowed to throw a
 * {@link Exception}, allowing to use in scenarios where checked exceptions are not a desired thing.
 */
public interface UncheckedAutoCloseable extends AutoCloseable {
    /**
     * Closes this resource, relinquishing any underlying resources.
     * This method is invoked automatically on objects managed by the
     * {@code try}-with-resources statement.
     */
    @Override
    void close();
}
