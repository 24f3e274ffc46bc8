/*
 * Maps one JSON group entry whose `users` elements are full `UserInGroup` objects rather than
 * plain id strings. It exposes the values read-only and has no builder, equality or `toString` of
 * its own.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.List;

public class GroupsListing implements JsonPojo {
    private final String guid;
    private final String name;
    private final String created_at;
    private final List<UserInGroup> users;

    /**
     * Jackson fills each parameter from the JSON key named in its annotation; the list is kept as
     * the reference it receives.
     */
    public GroupsListing(
            @JsonProperty("guid") String guid,
            @JsonProperty("name") String name,
            @JsonProperty("created_at") String created_at,
            @JsonProperty("users") List<UserInGroup> users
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

    public List<UserInGroup> getUsers() {
        return users;
    }
}
