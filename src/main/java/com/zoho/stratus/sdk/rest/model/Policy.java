/*
 * Mutable access policy whose JSON form is "Version" plus a "Statement" array of PolicyStatement.
 * Reading goes through PolicyDeserializer, while these property names govern writing. Statements
 * start as an empty ArrayList, so getStatements().add(...) works on a new policy, and both setters
 * return this for chaining.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * An access policy: a version and its statements.
 */
@JsonDeserialize(using = PolicyDeserializer.class)
public class Policy {

    @JsonProperty("Version")
    private String version;

    @JsonProperty("Statement")
    private List<PolicyStatement> statements = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public Policy setVersion(String version) {
        this.version = version;
        return this;
    }

    public List<PolicyStatement> getStatements() {
        return statements;
    }

    public Policy setStatements(List<PolicyStatement> statements) {
        this.statements = statements;
        return this;
    }
}
