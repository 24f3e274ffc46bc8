/*
 * Decides from a RetryContext whether a failed request is retried. none() allows zero retries, and
 * the two empty default callbacks let implementations react when a request is abandoned or
 * succeeds.
 */
package com.zoho.stratus.sdk.core.retry.strategy;

import com.zoho.stratus.sdk.core.retry.RetryContext;

@FunctionalInterface
public interface RetryStrategy {
    int DEFAULT_MAX_RETRIES = 5;

    static RetryStrategy none() {
        return MaxNumberOfRetriesStrategy.create(0);
    }

    boolean shouldRetry(RetryContext context);

    default void requestWillNotBeRetried(RetryContext context) {
    }

    default void requestSucceeded(RetryContext context) {
    }
}
