/*
 * Principal subtype that wraps an OrganizationSigner under the JSON property "TrustedSigner". It
 * reports PrincipalUserType.TrustedSigner and is serialized by PrincipalSerializer.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = PrincipalSerializer.class)
public class TrustedSingerPrincipal extends Principal {

    /**
     * The property name matches the value returned by getType.
     */
    @JsonProperty("TrustedSigner")
    private final OrganizationSigner organizationSigner;

    public TrustedSingerPrincipal(OrganizationSigner organizationSigner) {
        this.organizationSigner = organizationSigner;
    }

    public OrganizationSigner getOrganizationSigner() {
        return organizationSigner;
    }

    @Override
    public PrincipalUserType getType() {
        return PrincipalUserType.TrustedSigner;
    }
}
