/*
 * Holds two values fixed at construction and compares, hashes and prints them by both components;
 * either value may be null.
 */
package com.zoho.logs.common.util.containers;

import java.util.Objects;

/**
 * An immutable pair.
 */
public class Tuple<T1, T2> {

    private final T1 t1;
    private final T2 t2;

    public Tuple(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    public T1 t1() {
        return t1;
    }

    public T2 t2() {
        return t2;
    }

    @Override
    public boolean equals(Object obj) {
        // Type arguments are erased at run time, so ("a", 1) built as a Tuple<String, Integer>
        // equals the same pair built as a Tuple<Object, Object>.
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        return Objects.equals(t1, other.t1) && Objects.equals(t2, other.t2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t1, t2);
    }

    @Override
    public String toString() {
        return "(" + t1 + ", " + t2 + ")";
    }
}
