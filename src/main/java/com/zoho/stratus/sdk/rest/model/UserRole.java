/*
 * Role a user can hold; JSON uses the upper-case name, and the lower-case alias is also accepted
 * when reading.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum UserRole {
	@JsonProperty("NONE")
	@JsonAlias("none")
	NONE, 
	@JsonProperty("ADMIN")
	@JsonAlias("admin")
	ADMIN, 
	@JsonProperty("USER")
	@JsonAlias("user")
	USER
}
