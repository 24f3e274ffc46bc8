package com.zoho.stratus.sdk.core.retry.backoff;

import com.zoho.stratus.sdk.utils.Validate;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Half the exponential delay (base doubled each retry, capped at max) plus a random part of the
 * other half.
 */
public class EqualJitterBackoff implements Backoff {
    private final Duration baseDelay;
    private final Duration maxDelay;

    public EqualJitterBackoff(Duration baseDelay, Duration maxDelay) {
        this.baseDelay = Validate.isPositive(baseDelay, "'baseDelay'");
        this.maxDelay = Validate.isPositive(maxDelay, "'maxDelay'");
    }

    @Override
    public Duration computeDelayBeforeNextRetry(int retriesAttempted) {
        int ceiling = calculateExponentialDelay(retriesAttempted, baseDelay, maxDelay);
        return Duration.ofMillis(ceiling / 2 + ThreadLocalRandom.current().nextInt(ceiling / 2 + 1));
    }
}
