package com.zoho.stratus.sdk.core.json;

import java.lang.reflect.ParameterizedType;

/**
 * Keeps a generic type at run time: {@code new Type<List<X>>(){}} captures {@code List<X>}.
 */
public abstract class Type<T> {

    private final java.lang.reflect.Type type;

    protected Type() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public java.lang.reflect.Type getType() {
        return type;
    }
}
