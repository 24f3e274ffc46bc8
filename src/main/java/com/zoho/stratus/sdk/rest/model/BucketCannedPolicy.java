/*
 * Maps canned bucket policy names to constants in both directions. toString yields the wire
 * string, and of finds the constant whose string matches, falling back to UNKNOWN.
 */
package com.zoho.stratus.sdk.rest.model;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum BucketCannedPolicy {
    PRIVATE("private"),
    PUBLIC_READ("public-read"),
    AUTHENTICATED_READ("authenticated-read"),
    /**
     * UNKNOWN carries a null value, so its toString returns null and of can never match it by
     * string.
     */
    UNKNOWN(null);

    private final String value;

    BucketCannedPolicy(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static BucketCannedPolicy of(String value) {
        // A null input returns null, not UNKNOWN. For example, of("public-read") gives
        // PUBLIC_READ, while of("PUBLIC-READ") gives UNKNOWN because equals is case-sensitive.
        if (value == null) return null;

        return Stream.of(BucketCannedPolicy.values())
                .filter(e -> value.equals(e.toString()))
                .findFirst()
                .orElse(UNKNOWN);
    }

    /**
     * Builds a new set on each call, holding every constant except UNKNOWN.
     */
    public static Set<BucketCannedPolicy> knownValues() {
        return Stream.of(BucketCannedPolicy.values())
                .filter(v -> v != UNKNOWN)
                .collect(Collectors.toSet());
    }
}
