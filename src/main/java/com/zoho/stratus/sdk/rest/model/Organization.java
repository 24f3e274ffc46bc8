/*
 * Represents an organization with an id, a name, a default flag, a role and a list of members. It
 * is filled either by Jackson through the annotated constructor or by the nested Builder.
 * toString, equals and hashCode use only the id, name, default flag and role, so two organizations
 * whose user lists differ still compare equal. The Builder collects users one at a time, refuses
 * null entries, and passes its own list to the new instance.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.JsonPojo;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.ArrayList;
import java.util.List;

@Immutable
public final class Organization implements JsonPojo {
    private final String id;
    private final String name;
    private final boolean isThisDefaultOrg;
    private final UserRole role;
    private final List<OrganizationUser> organizationUsers;



    public Organization(@JsonProperty("id") String id, @JsonProperty("name") String name,
                        @JsonProperty("default_org") boolean isThisDefaultOrg,
                        @JsonProperty("role") UserRole role,
                        @JsonProperty("users") List<OrganizationUser> users) {
        this.id = id;
        this.name = name;
        this.isThisDefaultOrg = isThisDefaultOrg;
        this.role = role;
        // The given list is kept without a copy; when it comes from the Builder, users added to
        // that builder after build() also appear in the built organization.
        this.organizationUsers = users;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isThisDefaultOrg;
    }

    public UserRole getRole() {
        return role;
    }

    public List<OrganizationUser> getOrganizationUsers() {
        return organizationUsers;
    }

    @Override
    public String toString() {
        return "{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", isThisDefaultOrg=" + isThisDefaultOrg +
                ", role=" + (role == null ? null : role.name()) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Organization that = (Organization) o;
        // Users are not compared, and hashCode uses the same four fields, so equal objects keep
        // equal hashes.
        return isThisDefaultOrg == that.isThisDefaultOrg && java.util.Objects.equals(id, that.id) && java.util.Objects.equals(name, that.name) && java.util.Objects.equals(role, that.role);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, name, isThisDefaultOrg, role);
    }

    public static Organization.Builder builder() {
        return new Organization.Builder();
    }

    public static final class Builder {

        private String id;
        private String name;
        private boolean isThisDefaultOrg;
        private UserRole role;
        /**
         * Starts empty, so build() with no users added gives an empty list rather than null.
         */
        private final List<OrganizationUser> users = new ArrayList<>();

        private Builder() {

        }

        public Organization.Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Organization.Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Organization.Builder makeDefault(boolean status) {
            this.isThisDefaultOrg = status;
            return this;
        }

        public Organization.Builder withRole(UserRole userRole) {
            this.role = userRole;
            return this;
        }

        public Organization.Builder addOrganizationUser(OrganizationUser user) {
            // A null user is rejected here, before it reaches the list.
            this.users.add(Validate.paramNotNull(user, "organization user"));
            return this;
        }

        public Organization build() {
            return new Organization(this.id, this.name, this.isThisDefaultOrg, this.role, this.users);
        }


    }
}
