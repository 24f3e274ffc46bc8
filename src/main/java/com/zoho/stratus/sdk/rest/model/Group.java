/*
 * Holds one group as returned in JSON: its id, name, creation time string and list of member user
 * ids. Jackson builds instances through the annotated constructor, while code can assemble one
 * with the nested `Builder`, which performs no validation. Equality and hashing use all four
 * fields, so two groups with the same values compare equal.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.List;
import java.util.Objects;

public class Group implements JsonPojo {


    /**
     * Unique ID of the group.
     */
    private final String guid;
    /**
     * Name of the group.
     */
    private final String name;
    /**
     * Date and time, when this group was created.
     */
    private final String created_at;
    /**
     * IDs of the users belonging to the group.
     */
    private final List<String> users;


    public Group(@JsonProperty("guid") String guid,
                 @JsonProperty("name") String name,
                 @JsonProperty("created_at") String created_at,
                 @JsonProperty("users") List<String> users
    ) {
        this.guid = guid;
        this.name = name;
        this.created_at = created_at;
        this.users = users;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getCreated_at() {
        return created_at;
    }

    public List<String> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        // Only `guid` and `name` are quoted; `created_at` and `users` print raw, and nulls appear
        // as "null".
        return "{" +
                "guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", created_at=" + created_at +
                ", users=" + users +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Group that = (Group) o;
        // Compares the same four fields that `hashCode` hashes, so equal groups always give equal
        // hash codes.
        return Objects.equals(created_at, that.created_at) &&
                Objects.equals(guid, that.guid) &&
                Objects.equals(name, that.name) &&
                Objects.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        return Objects.hash(guid, name, created_at, users);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites its field and returns the same builder; unset fields remain null.
     */
    public final static class Builder {
        private String guid;
        private String name;
        private String created_at;
        private List<String> users;

        private Builder() {
        }


        /**
         * Despite its name, this sets `guid`.
         */
        public Builder withId(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder created_at(String created_at) {
            this.created_at = created_at;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder users(List<String> users) {
            this.users = users;
            return this;
        }

        /**
         * Performs no checks, so a group with every field null can be built.
         */
        public Group build() {
            return new Group(guid, name, created_at, users);
        }
    }
}
