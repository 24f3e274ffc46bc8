/*
 * Stand-in for the policy engine (com.manageengine.wsmfw.ids.policy), which no registry serves:
 * what a policy does when it matches, and the class that carries it out (see PolicyEvaluator).
 */
package com.manageengine.wsmfw.ids.policy.model;

public class PolicyAction {

    private final Long id;
    private final String name;
    private final String displayName;
    private final String handlerClass;

    private PolicyAction(Builder builder) {
        this.id = builder.policyActionId;
        this.name = builder.name;
        this.displayName = builder.displayName;
        this.handlerClass = builder.actionHandlerClass;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public static class Builder {
        private Long policyActionId;
        private String name;
        private String displayName;
        private String actionHandlerClass;

        public Builder policyActionId(Long policyActionId) { this.policyActionId = policyActionId; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder displayName(String displayName) { this.displayName = displayName; return this; }
        public Builder actionHandlerClass(String actionHandlerClass) { this.actionHandlerClass = actionHandlerClass; return this; }

        public PolicyAction build() {
            return new PolicyAction(this);
        }
    }
}
