package com.zoho.logs.common.wrapper;

/**
 * Base of composite keys used in caches and maps: a key must define its own equality.
 */
public abstract class KeyBase {

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
