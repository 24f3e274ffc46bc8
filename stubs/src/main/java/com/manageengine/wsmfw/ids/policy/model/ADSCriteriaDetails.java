/*
 * Stand-in for the policy engine (com.manageengine.wsmfw.ids.policy), which no registry serves:
 * one criteria tree of a policy with its id and processing order.
 */
package com.manageengine.wsmfw.ids.policy.model;

import com.manageengine.criteriamatcher.core.data.Criteria;

public class ADSCriteriaDetails {

    private final Long criteriaId;
    private final Integer processingOrder;
    private final Criteria criteria;

    private ADSCriteriaDetails(Builder builder) {
        this.criteriaId = builder.criteriaId;
        this.processingOrder = builder.processingOrder;
        this.criteria = builder.criteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Long getCriteriaId() {
        return criteriaId;
    }

    public Integer getProcessingOrder() {
        return processingOrder;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public static class Builder {
        private Long criteriaId;
        private Integer processingOrder;
        private Criteria criteria;

        public Builder criteriaId(Long criteriaId) { this.criteriaId = criteriaId; return this; }
        public Builder processingOrder(Integer processingOrder) { this.processingOrder = processingOrder; return this; }
        public Builder criteria(Criteria criteria) { this.criteria = criteria; return this; }

        public ADSCriteriaDetails build() {
            return new ADSCriteriaDetails(this);
        }
    }
}
