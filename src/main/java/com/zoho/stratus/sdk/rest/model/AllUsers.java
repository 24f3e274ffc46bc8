/*
 * Stands for every IAM user, reporting type All and serializing through PrincipalSerializer.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = PrincipalSerializer.class)
public class AllUsers extends IAMUser {
    @Override
    public final IAMUserType getType() {
        return IAMUserType.All;
    }
}
