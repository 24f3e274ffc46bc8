/*
 * Immutable record of a user's zuid, display name and email, filled by Jackson from a JSON object.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserInGroup {
	
    private final String zuid;
    private final String email;
    private final String displayName;

    /**
     * The JSON names on the parameters bind zuid, display_name and email, so the argument order is
     * zuid, display name, email rather than the field order.
     */
    public UserInGroup(@JsonProperty(value = "zuid") String zUID, @JsonProperty(value = "display_name") String displayName, @JsonProperty(value = "email") String email) {
        this.zuid = zUID;
        this.displayName = displayName;
        this.email = email;
    }
    
    public String getZuid() {
        return zuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return  "{zuid='" + zuid +
                "', display_name='" + displayName +
                "', email=" + email +
                "}";
    }
}
