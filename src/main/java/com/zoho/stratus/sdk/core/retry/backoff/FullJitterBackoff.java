/*
 * Picks a random retry delay from zero up to an exponential ceiling in milliseconds. The
 * constructor checks that both bounds are positive.
 */
package com.zoho.stratus.sdk.core.retry.backoff;

import com.zoho.stratus.sdk.utils.Validate;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A random delay between zero and the exponential delay (base doubled each retry, capped at max).
 */
public class FullJitterBackoff implements Backoff {
    private final Duration baseDelay;
    private final Duration maxDelay;

    public FullJitterBackoff(Duration baseDelay, Duration maxDelay) {
        this.baseDelay = Validate.isPositive(baseDelay, "'baseDelay'");
        this.maxDelay = Validate.isPositive(maxDelay, "'maxDelay'");
    }

    @Override
    public Duration computeDelayBeforeNextRetry(int retriesAttempted) {
        int ceiling = calculateExponentialDelay(retriesAttempted, baseDelay, maxDelay);
        // nextInt's bound is exclusive, so the +1 makes the ceiling itself reachable: for a
        // ceiling of 400 the delay is 0 to 400 ms inclusive.
        return Duration.ofMillis(ThreadLocalRandom.current().nextInt(ceiling + 1));
    }
}
