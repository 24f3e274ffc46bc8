/*
 * Turns the number of retries already attempted into the wait before the next retry. It holds the
 * shared default delays, a capped exponential helper, and static factories for preset policies;
 * none() returns a fixed 1 ms delay.
 */
package com.zoho.stratus.sdk.core.retry.backoff;

import java.time.Duration;

@FunctionalInterface
public interface Backoff {
    Duration BASE_DELAY = Duration.ofMillis(400);
    Duration THROTTLED_BASE_DELAY = Duration.ofMillis(800);
    Duration DEFAULT_MAX_DELAY = Duration.ofSeconds(10);
    /**
     * Evaluates to 30, the largest shift for which 1L << n keeps the multiplier within int range.
     */
    int RETRIES_ATTEMPTED_CEILING = (int) Math.floor(Math.log(Integer.MAX_VALUE) / Math.log(2));

    Duration computeDelayBeforeNextRetry(int retriesAttempted);

    default int calculateExponentialDelay(int retriesAttempted, Duration baseDelay, Duration maxBackoffTime) {
        int cappedRetries = Math.min(retriesAttempted, RETRIES_ATTEMPTED_CEILING);

        // Example: base 400 ms and 3 retries give 400 × 8 = 3200 ms; 5 retries give 12800 ms,
        // which is capped to 10000 ms.
        return (int) Math.min(baseDelay.multipliedBy(1L << cappedRetries).toMillis(), maxBackoffTime.toMillis());
    }

    static Backoff exponentialBackoff() {
        return new ExponentialBackoff(BASE_DELAY, DEFAULT_MAX_DELAY);
    }

    static Backoff defaultBackoff() {
        return new FullJitterBackoff(BASE_DELAY, DEFAULT_MAX_DELAY);
    }

    static Backoff defaultThrottlingBackoff() {
        return new EqualJitterBackoff(THROTTLED_BASE_DELAY, DEFAULT_MAX_DELAY);
    }

    static Backoff none() {
        return new FixedDelayBackoff(Duration.ofMillis(1));
    }
}
