/*
 * Immutable e-mail holder written as {"email": ...}. The constructor refuses null with
 * NullPointerException and blank text with IllegalArgumentException, so every instance holds
 * non-blank text.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * A user named by e-mail address.
 */
public class UserEmail {

    @JsonProperty("email")
    private final String email;

    public UserEmail(String email) {
        this.email = Validate.paramNotBlank(email, "email");
    }

    public String getEmail() {
        return email;
    }
}
