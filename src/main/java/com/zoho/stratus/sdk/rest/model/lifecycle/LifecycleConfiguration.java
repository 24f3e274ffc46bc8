/*
 * Holds the list of lifecycle rules for a bucket under the JSON key lifecycle_config, and with
 * NON_NULL inclusion Jackson leaves that key out while the list is null.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LifecycleConfiguration {

    @JsonProperty("lifecycle_config")
    private List<LifecycleRule> lifecycleRuleList;

    public List<LifecycleRule> getLifecycleRuleList() {
        return lifecycleRuleList;
    }

    public LifecycleConfiguration setLifecycleRuleList(List<LifecycleRule> lifecycleRuleList) {
        this.lifecycleRuleList = lifecycleRuleList;
        return this;
    }
}
