/*
 * Holds three fixed values and compares them by content.
 */
package com.zoho.logs.common.util.containers;

import java.util.Objects;

/**
 * An immutable triple.
 */
public class Triplet<T1, T2, T3> {

    private final T1 t1;
    private final T2 t2;
    private final T3 t3;

    public Triplet(T1 t1, T2 t2, T3 t3) {
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
    }

    public T1 t1() {
        return t1;
    }

    public T2 t2() {
        return t2;
    }

    public T3 t3() {
        return t3;
    }

    @Override
    public boolean equals(Object obj) {
        // Type arguments aren't checked, so triplets with equal parts are equal whatever their
        // declared types; null parts compare through Objects.equals.
        if (!(obj instanceof Triplet)) {
            return false;
        }
        Triplet<?, ?, ?> other = (Triplet<?, ?, ?>) obj;
        return Objects.equals(t1, other.t1) && Objects.equals(t2, other.t2) && Objects.equals(t3, other.t3);
    }

    @Override
    public int hashCode() {
        // Built from the same three parts as equals, so equal triplets hash alike.
        return Objects.hash(t1, t2, t3);
    }

    @Override
    public String toString() {
        // e.g. the parts "a", 1 and null print as (a, 1, null).
        return "(" + t1 + ", " + t2 + ", " + t3 + ")";
    }
}
