/*
 * Joins a single value and an array into one iterable.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.collect.Lists;

public class Iterators {

    private Iterators() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * first followed by the elements of rest.
     */
    public static <T> Iterable<T> iterable(T first, T[] rest) {
        // Lists.asList gives a view over rest, not a copy.
        return Lists.asList(first, rest);
    }
}
