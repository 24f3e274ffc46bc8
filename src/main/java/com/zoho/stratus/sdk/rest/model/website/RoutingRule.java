/*
 * Pairs a Condition with a RedirectRule under the JSON keys condition and redirect_rule, and omits
 * either one when it is null. Setters return this, so a rule can be written as new
 * RoutingRule().setCondition(c).setRedirectRule(r).
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoutingRule {
    @JsonProperty(value = "condition")
    private Condition condition;

    @JsonProperty(value = "redirect_rule")
    private RedirectRule redirectRule;

    public Condition getCondition() {
        return condition;
    }

    public RoutingRule setCondition(Condition condition) {
        this.condition = condition;
        return this;
    }

    public RedirectRule getRedirectRule() {
        return redirectRule;
    }

    public RoutingRule setRedirectRule(RedirectRule redirectRule) {
        this.redirectRule = redirectRule;
        return this;
    }
}
