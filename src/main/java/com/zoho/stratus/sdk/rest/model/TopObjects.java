/*
 * Objects subtype that reports ObjectsType.Top and is written to JSON by ObjectSerializer.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = ObjectSerializer.class)
public class TopObjects extends Objects {

    @Override
    public ObjectsType getType() {
        return ObjectsType.Top;
    }
}
