/*
 * Pairs an organization id with a list of user strings; the constructor stores both as given,
 * without validating or copying them.
 */
package com.zoho.stratus.sdk.rest.model;

import java.util.Collections;
import java.util.List;

public class ServiceOrganizationUser {

    private final String organizationId;

    private final List<String> users;

    public ServiceOrganizationUser(String organizationId, List<String> users) {
        this.organizationId = organizationId;
        this.users = users;
    }

    /**
     * Uses Collections.emptyList(), which cannot be modified, so adding to the list from
     * getUsers() on such an instance throws UnsupportedOperationException.
     */
    public ServiceOrganizationUser(String orgId) {
        this(orgId, Collections.emptyList());
    }

    /**
     * @return the organizationId
     */
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * @return the users
     */
    public List<String> getUsers() {
        return users;
    }
}
