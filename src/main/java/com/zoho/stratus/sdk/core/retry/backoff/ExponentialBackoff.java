/*
 * Computes a capped exponential retry delay: the base delay is jittered by up to 5% either way,
 * then doubled once per attempted retry and limited to the maximum. The constructors reject a null
 * or zero base and a base longer than the maximum; the no-argument form uses 800 ms and 8 s.
 */
package com.zoho.stratus.sdk.core.retry.backoff;

import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.utils.Validate;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

public class ExponentialBackoff implements Backoff {
    private static final SdkLogger LOGGER = new SdkLogger(ExponentialBackoff.class);
    private static final double JITTER_FACTOR = 0.05;
    private static final Duration DEFAULT_BASE_DELAY = Duration.ofMillis(800);
    private static final Duration DEFAULT_MAX_DELAY = Duration.ofSeconds(8);
    private final Duration baseDelay;
    private final Duration maxDelay;

    public ExponentialBackoff() {
        this(DEFAULT_BASE_DELAY, DEFAULT_MAX_DELAY);
    }

    public ExponentialBackoff(Duration baseDelay, Duration maxDelay) {
        Validate.paramNotNull(baseDelay, "'baseDelay'.");
        Validate.paramNotNull(maxDelay, "'maxDelay'.");

        if (baseDelay.isZero()) {
            throw LOGGER.logExceptionAsError(new IllegalArgumentException("'baseDelay' cannot be 0."));
        }

        if (baseDelay.compareTo(maxDelay) > 0) {
            throw LOGGER.logExceptionAsError(
                new IllegalArgumentException("'baseDelay' cannot be greater than 'maxDelay'.")
            );
        }

        this.baseDelay = baseDelay;
        this.maxDelay = maxDelay;
    }

    @Override
    public Duration computeDelayBeforeNextRetry(int retryAttempts) {
        // Draws uniformly from [0.95 × base, 1.05 × base), so for 800 ms it is 760,000,000 to
        // 840,000,000 ns, and each call gets a new draw.
        long delayWithJitterInNanos = ThreadLocalRandom.current()
            .nextLong((long) (baseDelay.toNanos() * (1 - JITTER_FACTOR)), (long) (baseDelay.toNanos() * (1 + JITTER_FACTOR)));

        // Shifting by at least the number of leading zeros would push bits into or past the sign
        // bit. Such counts return the maximum directly; a value near 800 ms has 34 leading zeros.
        if (retryAttempts >= Long.numberOfLeadingZeros(delayWithJitterInNanos)) {
            return maxDelay;
        }
        // Example: about 800 ms with 2 retries becomes about 3.2 s, which stays under the 8 s
        // default cap.
        return Duration.ofNanos(Math.min(delayWithJitterInNanos << retryAttempts, maxDelay.toNanos()));
    }
}
