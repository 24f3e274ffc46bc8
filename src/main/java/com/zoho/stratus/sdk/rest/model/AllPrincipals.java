/*
 * Stands for every principal in a policy, reporting type All and serializing through
 * PrincipalSerializer.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = PrincipalSerializer.class)
public class AllPrincipals extends Principal{

    @Override
    public PrincipalUserType getType() {
        return PrincipalUserType.All;
    }
}
