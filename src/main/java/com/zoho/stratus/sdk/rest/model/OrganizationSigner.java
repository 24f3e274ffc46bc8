/*
 * Pairs an organization id with signer names; the one-argument constructor supplies
 * Collections.emptyList(), so getSignerNames returns an empty immutable list rather than null when
 * no names are given.
 */
package com.zoho.stratus.sdk.rest.model;

import java.util.Collections;
import java.util.List;

public class OrganizationSigner {
    private final String organizationId;
    private final List<String> signerNames;

    public OrganizationSigner(String organizationId, List<String> signerNames) {
        this.organizationId = organizationId;
        this.signerNames = signerNames;
    }

    public OrganizationSigner(String orgId) {
        this(orgId, Collections.emptyList());
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public List<String> getSignerNames() {
        return this.signerNames;
    }
}
