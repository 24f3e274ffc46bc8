/*
 * Static guards that return the checked value, so a constructor can validate and assign in one
 * line, as UserEmail does. Null checks throw NullPointerException, range and emptiness checks
 * throw IllegalArgumentException, and state throws IllegalStateException. Each message is built
 * from the parameter name or message passed in.
 */
package com.zoho.stratus.sdk.utils;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;

/**
 * Argument and state checks. Each throws IllegalArgumentException (or IllegalStateException for
 * {@link #state}) with the given name or message.
 */
public final class Validate {

    private Validate() {
    }

    public static <T> T paramNotNull(T value, String paramName) {
        if (value == null) {
            throw new NullPointerException(String.format("%s must not be null.", paramName));
        }
        return value;
    }

    /**
     * Null fails with NullPointerException; empty or whitespace-only text such as "  " fails with
     * IllegalArgumentException.
     */
    public static <T extends CharSequence> T paramNotBlank(T value, String paramName) {
        if (value == null) {
            throw new NullPointerException(String.format("%s must not be null.", paramName));
        }
        if (value.toString().isBlank()) {
            throw new IllegalArgumentException(String.format("%s must not be blank or empty.", paramName));
        }
        return value;
    }

    public static <T> T notNull(T value, String name) {
        return paramNotNull(value, name);
    }

    public static void state(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static int isPositive(int num, String fieldName) {
        // Zero fails as well as negatives: isPositive(0, "size") throws "size must be positive".
        isTrue(num > 0, String.format("%s must be positive", fieldName));
        return num;
    }

    public static long isPositive(long num, String fieldName) {
        isTrue(num > 0, String.format("%s must be positive", fieldName));
        return num;
    }

    public static Duration isPositive(Duration duration, String fieldName) {
        paramNotNull(duration, fieldName);
        // A null duration throws NullPointerException first; Duration.ZERO and negative durations
        // throw IllegalArgumentException.
        isTrue(!duration.isNegative() && !duration.isZero(), String.format("%s must be positive", fieldName));
        return duration;
    }

    public static Integer isPositiveOrNull(Integer num, String fieldName) {
        // Null passes through unchanged; any other value is unboxed and checked as isPositive
        // checks it, so 0 still fails.
        return num == null ? null : isPositive(num, fieldName);
    }

    public static Long isPositiveOrNull(Long num, String fieldName) {
        return num == null ? null : isPositive(num, fieldName);
    }

    public static int isNotNegative(int num, String fieldName) {
        // Zero passes here, unlike isPositive.
        isTrue(num >= 0, String.format("%s must not be negative", fieldName));
        return num;
    }

    public static long isNotNegative(long num, String fieldName) {
        isTrue(num >= 0, String.format("%s must not be negative", fieldName));
        return num;
    }

    public static <T extends CharSequence> T notEmpty(T value, String name) {
        // In this method and the two overloads below, null counts as empty, so it throws
        // IllegalArgumentException rather than NullPointerException.
        isTrue(value != null && value.length() > 0, String.format("%s must not be empty", name));
        return value;
    }

    public static <T extends Collection<?>> T notEmpty(T collection, String name) {
        isTrue(collection != null && !collection.isEmpty(), String.format("%s must not be empty", name));
        return collection;
    }

    public static <T extends Map<?, ?>> T notEmpty(T map, String name) {
        isTrue(map != null && !map.isEmpty(), String.format("%s must not be empty", name));
        return map;
    }

    public static <T extends Iterable<?>> T noNullElements(T iterable, String name) {
        // A null iterable throws NullPointerException. Otherwise the iterable is walked in order,
        // and the first null element throws IllegalArgumentException.
        paramNotNull(iterable, name);
        for (Object element : iterable) {
            isTrue(element != null, String.format("%s must not contain null elements", name));
        }
        return iterable;
    }
}
