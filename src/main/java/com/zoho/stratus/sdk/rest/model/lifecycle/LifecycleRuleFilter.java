/*
 * Carries the matching conditions of a lifecycle rule: a prefix, created and updated bounds, size
 * bounds and a count of non-current versions. The bounds are boxed Long values, so an unset bound
 * stays null and NON_NULL keeps it out of the JSON. The JSON therefore holds only the bounds a
 * caller set. Setters return this for chaining.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LifecycleRuleFilter {

    @JsonProperty("prefix")
    private String prefix;
    /**
     * Each bound is sent as the raw Long handed to its setter, with no conversion or range check
     * in this class.
     */
    @JsonProperty("created_before")
    private Long createdBefore;
    @JsonProperty("created_after")
    private Long createdAfter;
    @JsonProperty("updated_before")
    private Long updatedBefore;
    @JsonProperty("updated_after")
    private Long updatedAfter;
    @JsonProperty("size_greater_than")
    private Long sizeGreaterThan;
    @JsonProperty("size_lesser_than")
    private Long sizeLesserThan;
    /**
     * Unlike the Long bounds, this is a primitive int, so it is never null and always appears in
     * the JSON, as 0 when setNonCurrentVersions was never called.
     */
    @JsonProperty("non_current_versions")
    private int nonCurrentVersions = 0;

    public String getPrefix() {
        return prefix;
    }

    public Long getCreatedBefore() {
        return createdBefore;
    }

    public Long getCreatedAfter() {
        return createdAfter;
    }

    public Long getUpdatedBefore() {
        return updatedBefore;
    }

    public Long getUpdatedAfter() {
        return updatedAfter;
    }

    public Long getSizeGreaterThan() {
        return sizeGreaterThan;
    }

    public Long getSizeLesserThan() {
        return sizeLesserThan;
    }

    public int getNonCurrentVersions() {
        return nonCurrentVersions;
    }

    public LifecycleRuleFilter setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public LifecycleRuleFilter setCreatedBefore(Long createdBefore) {
        this.createdBefore = createdBefore;
        return this;
    }

    public LifecycleRuleFilter setCreatedAfter(Long createdAfter) {
        this.createdAfter = createdAfter;
        return this;
    }

    public LifecycleRuleFilter setUpdatedBefore(Long updatedBefore) {
        this.updatedBefore = updatedBefore;
        return this;
    }

    public LifecycleRuleFilter setUpdatedAfter(Long updatedAfter) {
        this.updatedAfter = updatedAfter;
        return this;
    }

    public LifecycleRuleFilter setSizeGreaterThan(Long sizeGreaterThan) {
        this.sizeGreaterThan = sizeGreaterThan;
        return this;
    }

    public LifecycleRuleFilter setSizeLesserThan(Long sizeLesserThan) {
        this.sizeLesserThan = sizeLesserThan;
        return this;
    }

    /**
     * Takes a primitive int, so this field cannot be cleared back to absent; passing 0 restores
     * the starting value.
     */
    public LifecycleRuleFilter setNonCurrentVersions(int nonCurrentVersions) {
        this.nonCurrentVersions = nonCurrentVersions;
        return this;
    }
}
