/*
 * Holds two values that a caller can read and replace in place; having no equals or hashCode, it
 * compares by identity.
 */
package com.zoho.logs.common.util.containers;

/**
 * A pair whose parts can be replaced.
 */
public class MutableTuple<T1, T2> {

    private T1 t1;
    private T2 t2;

    public MutableTuple(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    public T1 getT1() {
        return t1;
    }

    public void setT1(T1 t1) {
        this.t1 = t1;
    }

    public T2 getT2() {
        return t2;
    }

    public void setT2(T2 t2) {
        this.t2 = t2;
    }
}
