/*
 * An operation given a flag that tells it whether this attempt is the last.
 */
package com.zoho.stratus.sdk.core.retry;

@FunctionalInterface
public interface Retryable<T> {
    T call(boolean lastAttempt) throws Exception;
}
