/*
 * Stand-in for the policy engine (com.manageengine.wsmfw.ids.policy), which no registry serves:
 * the policies that matched an input, in the order they matched, and what their actions answered.
 */
package com.manageengine.wsmfw.ids.policy.model;

import java.util.List;

import org.json.JSONObject;

public class PolicyEvaluationResult {

    private final List<PolicyExecutionContext> policyExecutionContexts;

    public PolicyEvaluationResult(List<PolicyExecutionContext> policyExecutionContexts) {
        this.policyExecutionContexts = List.copyOf(policyExecutionContexts);
    }

    public boolean isMatched() {
        return !policyExecutionContexts.isEmpty();
    }

    /** The first policy that matched, or null. */
    public Policy getMatchedPolicy() {
        return isMatched() ? policyExecutionContexts.get(0).getPolicy() : null;
    }

    public List<PolicyExecutionContext> getPolicyExecutionContexts() {
        return policyExecutionContexts;
    }

    public static class PolicyExecutionContext {
        private final Policy policy;
        private final JSONObject executedActionResponse;

        public PolicyExecutionContext(Policy policy, JSONObject executedActionResponse) {
            this.policy = policy;
            this.executedActionResponse = executedActionResponse;
        }

        public Policy getPolicy() {
            return policy;
        }

        /** What the action's handler answered; null when it was not run or names no handler. */
        public JSONObject getExecutedActionResponse() {
            return executedActionResponse;
        }
    }
}
