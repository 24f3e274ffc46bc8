/*
 * Describes one lifecycle rule: its name, a status, a filter and an operation. Jackson maps these
 * fields to rule_name, status, filters and operation, and NON_NULL leaves out any that are null.
 * Each setter returns this, so a rule can be assembled in one chained expression, for example new
 * LifecycleRule().setRuleName(name).setStatus(LifecycleStatus.ENABLE).setLifecycleOperation(op).
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LifecycleRule {

    @JsonProperty("rule_name")
    private String ruleName;

    @JsonProperty("status")
    private LifecycleStatus status;
    @JsonProperty("filters")
    private LifecycleRuleFilter lifecycleRuleFilter;
    @JsonProperty("operation")
    private LifecycleOperation lifecycleOperation;

    public String getRuleName() {
        return ruleName;
    }

    public LifecycleStatus getStatus() {
        return status;
    }

    public LifecycleRuleFilter getLifecycleRuleFilter() {
        return lifecycleRuleFilter;
    }

    public LifecycleOperation getLifecycleOperation() {
        return lifecycleOperation;
    }

    public LifecycleRule setRuleName(String ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    public LifecycleRule setStatus(LifecycleStatus status) {
        this.status = status;
        return this;
    }

    public LifecycleRule setLifecycleRuleFilter(LifecycleRuleFilter lifecycleRuleFilter) {
        this.lifecycleRuleFilter = lifecycleRuleFilter;
        return this;
    }

    public LifecycleRule setLifecycleOperation(LifecycleOperation lifecycleOperation) {
        this.lifecycleOperation = lifecycleOperation;
        return this;
    }
}
