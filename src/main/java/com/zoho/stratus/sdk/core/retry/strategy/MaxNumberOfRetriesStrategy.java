/*
 * Allows retries while the attempted count stays below a fixed limit. Instances are created only
 * through create(), which rejects a negative limit. Equality, hashing and toString use only that
 * limit, so two strategies with the same limit are interchangeable.
 */
package com.zoho.stratus.sdk.core.retry.strategy;

import com.zoho.stratus.sdk.core.retry.RetryContext;
import com.zoho.stratus.sdk.utils.ToString;
import com.zoho.stratus.sdk.utils.Validate;

public final class MaxNumberOfRetriesStrategy implements RetryStrategy {
    private final int maxNumberOfRetries;

    private MaxNumberOfRetriesStrategy(int maxNumberOfRetries) {
        this.maxNumberOfRetries = Validate.isNotNegative(maxNumberOfRetries, "maxNumberOfRetries");
    }

    public static MaxNumberOfRetriesStrategy create(int maxNumberOfRetries) {
        return new MaxNumberOfRetriesStrategy(maxNumberOfRetries);
    }

    @Override
    public boolean shouldRetry(RetryContext context) {
        // With a limit of 3, counts 0, 1 and 2 return true, so at most 3 retries follow the first
        // attempt; a limit of 0 never retries.
        return context.retriesAttempted() < maxNumberOfRetries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MaxNumberOfRetriesStrategy that = (MaxNumberOfRetriesStrategy) o;
        return maxNumberOfRetries == that.maxNumberOfRetries;
    }

    @Override
    public int hashCode() {
        // Uses the limit itself as the hash, which matches equals comparing only that field.
        return maxNumberOfRetries;
    }

    @Override
    public String toString() {
        return ToString.builder("MaxNumberOfRetriesStrategy")
            .add("maxNumberOfRetries", maxNumberOfRetries)
            .build();
    }
}
