/*
 * Stands for every object in a policy, reporting type All and serializing through
 * ObjectSerializer.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = ObjectSerializer.class)
public class AllObjects extends Objects {

    @Override
    public ObjectsType getType() {
        return ObjectsType.All;
    }
}
