/*
 * Stand-in for the policy engine (com.manageengine.wsmfw.ids.policy), which no registry serves:
 * a policy: its type, priority, action and the criteria tree that decides whether it matches.
 */
package com.manageengine.wsmfw.ids.policy.model;

import com.manageengine.criteriamatcher.core.data.Criteria;

import java.util.List;

public class Policy {

    private final Long id;
    private final String displayName;
    private final String description;
    private final Boolean isEnabled;
    private final Boolean isDefaultPolicy;
    private final Integer priority;
    private final Long policyActionId;
    private final Long policyTypeId;
    private final String policyTypeName;
    private final String policyTypeDisplayName;
    private final Long createdTime;
    private final Long createdUserId;
    private final Long lastModifiedTime;
    private final Long lastModifiedUserId;
    private final PolicyAction policyAction;
    private final List<ADSCriteriaDetails> adsCriteriaDetails;
    private final Criteria evaluationCriteria;

    private Policy(Builder builder) {
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.description = builder.description;
        this.isEnabled = builder.isEnabled;
        this.isDefaultPolicy = builder.isDefaultPolicy;
        this.priority = builder.priority;
        this.policyActionId = builder.policyActionId;
        this.policyTypeId = builder.policyTypeId;
        this.policyTypeName = builder.policyTypeName;
        this.policyTypeDisplayName = builder.policyTypeDisplayName;
        this.createdTime = builder.createdTime;
        this.createdUserId = builder.createdUserId;
        this.lastModifiedTime = builder.lastModifiedTime;
        this.lastModifiedUserId = builder.lastModifiedUserId;
        this.policyAction = builder.policyAction;
        this.adsCriteriaDetails = builder.adsCriteriaDetails == null ? List.of() : builder.adsCriteriaDetails;
        this.evaluationCriteria = builder.evaluationCriteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public Boolean isEnabled() {
        return isEnabled;
    }

    public Boolean isDefaultPolicy() {
        return isDefaultPolicy;
    }

    public Integer getPriority() {
        return priority;
    }

    public Long getPolicyActionId() {
        return policyActionId;
    }

    public Long getPolicyTypeId() {
        return policyTypeId;
    }

    public String getPolicyTypeName() {
        return policyTypeName;
    }

    public String getPolicyTypeDisplayName() {
        return policyTypeDisplayName;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Long getCreatedUserId() {
        return createdUserId;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public Long getLastModifiedUserId() {
        return lastModifiedUserId;
    }

    public PolicyAction getPolicyActionMeta() {
        return policyAction;
    }

    public List<ADSCriteriaDetails> getAdsCriteriaDetails() {
        return adsCriteriaDetails;
    }

    public Criteria getEvaluationCriteria() {
        return evaluationCriteria;
    }

    public static class Builder {
        private Long id;
        private String displayName;
        private String description;
        private Boolean isEnabled;
        private Boolean isDefaultPolicy;
        private Integer priority;
        private Long policyActionId;
        private Long policyTypeId;
        private String policyTypeName;
        private String policyTypeDisplayName;
        private Long createdTime;
        private Long createdUserId;
        private Long lastModifiedTime;
        private Long lastModifiedUserId;
        private PolicyAction policyAction;
        private List<ADSCriteriaDetails> adsCriteriaDetails;
        private Criteria evaluationCriteria;

        public Builder id(Long id) { this.id = id; return this; }
        public Builder displayName(String displayName) { this.displayName = displayName; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder isEnabled(Boolean isEnabled) { this.isEnabled = isEnabled; return this; }
        public Builder isDefaultPolicy(Boolean isDefaultPolicy) { this.isDefaultPolicy = isDefaultPolicy; return this; }
        public Builder priority(Integer priority) { this.priority = priority; return this; }
        public Builder policyActionId(Long policyActionId) { this.policyActionId = policyActionId; return this; }
        public Builder policyTypeId(Long policyTypeId) { this.policyTypeId = policyTypeId; return this; }
        public Builder policyTypeName(String policyTypeName) { this.policyTypeName = policyTypeName; return this; }
        public Builder policyTypeDisplayName(String policyTypeDisplayName) { this.policyTypeDisplayName = policyTypeDisplayName; return this; }
        public Builder createdTime(Long createdTime) { this.createdTime = createdTime; return this; }
        public Builder createdUserId(Long createdUserId) { this.createdUserId = createdUserId; return this; }
        public Builder lastModifiedTime(Long lastModifiedTime) { this.lastModifiedTime = lastModifiedTime; return this; }
        public Builder lastModifiedUserId(Long lastModifiedUserId) { this.lastModifiedUserId = lastModifiedUserId; return this; }
        public Builder policyAction(PolicyAction policyAction) { this.policyAction = policyAction; return this; }
        public Builder adsCriteriaDetails(List<ADSCriteriaDetails> adsCriteriaDetails) { this.adsCriteriaDetails = adsCriteriaDetails; return this; }
        public Builder evaluationCriteria(Criteria evaluationCriteria) { this.evaluationCriteria = evaluationCriteria; return this; }

        public Policy build() {
            return new Policy(this);
        }
    }
}
