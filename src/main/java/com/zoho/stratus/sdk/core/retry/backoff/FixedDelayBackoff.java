/*
 * Returns the same delay for every retry, whatever the count; the constructor checks the delay
 * with Validate.isPositive.
 */
package com.zoho.stratus.sdk.core.retry.backoff;

import com.zoho.stratus.sdk.utils.Validate;

import java.time.Duration;

public class FixedDelayBackoff implements Backoff {
    private final Duration delay;

    public FixedDelayBackoff(Duration delay) {
        this.delay = Validate.isPositive(delay, "'delay'");
    }

    @Override
    public Duration computeDelayBeforeNextRetry(int retryAttempts) {
        return delay;
    }
}
