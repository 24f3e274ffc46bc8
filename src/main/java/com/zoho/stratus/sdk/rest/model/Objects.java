/*
 * Base type for an object selection; each subclass reports an ObjectsType, which ObjectSerializer
 * uses to choose the JSON shape.
 */
package com.zoho.stratus.sdk.rest.model;

public abstract class Objects{
    public abstract ObjectsType getType();
}
