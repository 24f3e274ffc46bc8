/*
 * Mutable statement of a policy, filled through setters that each return this, so a statement can
 * be built in one chain and added to Policy.getStatements(). Fields keep their capitalised JSON
 * names ("Sid", "Effect", "Action", "Principal", "Resource", "Condition"). NON_NULL drops every
 * field left unset, so a statement with no condition writes no "Condition" key. Only the action
 * list goes through a custom serializer, ActionSerializer; the other fields use Jackson's default
 * mapping.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/**
 * One statement of a policy: who may or may not do which actions on which resources, and when.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicyStatement {

    @JsonProperty("Sid")
    private String sid;

    @JsonProperty("Effect")
    private Effect effect;

    @JsonProperty("Action")
    @JsonSerialize(using = ActionSerializer.class)
    private List<Action> action;

    @JsonProperty("Principal")
    private Principal principal;

    /**
     * Resource names are plain strings, written as a JSON array under the singular key "Resource".
     */
    @JsonProperty("Resource")
    private List<String> resources;

    @JsonProperty("Condition")
    private Condition condition;

    public String getSid() {
        return sid;
    }

    public PolicyStatement setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public Effect getEffect() {
        return effect;
    }

    public PolicyStatement setEffect(Effect effect) {
        this.effect = effect;
        return this;
    }

    public List<Action> getAction() {
        return action;
    }

    public PolicyStatement setAction(List<Action> action) {
        this.action = action;
        return this;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public PolicyStatement setPrincipal(Principal principal) {
        this.principal = principal;
        return this;
    }

    public List<String> getResources() {
        return resources;
    }

    public PolicyStatement setResources(List<String> resources) {
        this.resources = resources;
        return this;
    }

    public Condition getCondition() {
        return condition;
    }

    public PolicyStatement setCondition(Condition condition) {
        this.condition = condition;
        return this;
    }
}
