/*
 * Describes one organization's access within a client portal, either all of its users or a named
 * user list, assembled through the nested Builder, which requires an organization id.
 */
package com.zoho.stratus.sdk.rest.model.clientportal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientPortalOrganization {
    private final String organizationId;
    private final boolean allUsers;
    private final List<String> specificUsers;

    private ClientPortalOrganization(Builder builder) {
        this.organizationId = builder.organizationId;
        this.allUsers = builder.allUsers;
        // Collections.unmodifiableList wraps the list as a read-only view rather than copying it,
        // and throws NullPointerException if withUsers was given null.
        this.specificUsers = Collections.unmodifiableList(builder.specificUsers);
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public boolean isAllUsers() {
        return allUsers;
    }

    public List<String> getSpecificUsers() {
        return specificUsers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String organizationId;
        private boolean allUsers;
        /**
         * Starts as an empty list, so an organization built without either user call has allUsers
         * false and no users.
         */
        private List<String> specificUsers = new ArrayList<>();

        private Builder() {

        }

        public Builder withOrganizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        /**
         * withAllUsers and withUsers overwrite each other's state, so the last call wins:
         * withUsers(["a"]).withAllUsers(true) gives allUsers true with no users, while the reverse
         * order gives false with ["a"].
         */
        public Builder withAllUsers(boolean isAllUsers) {
            this.specificUsers = Collections.emptyList();
            this.allUsers = isAllUsers;
            return this;
        }

        public Builder withUsers(List<String> users) {
            this.allUsers = false;
            this.specificUsers = users;
            return this;
        }

        public ClientPortalOrganization build(){
            if(this.organizationId == null || this.organizationId.isEmpty()){
                throw new IllegalArgumentException("The portals muse be mapped to an organization");
            }
            return new ClientPortalOrganization(this);
        }
    }
}
