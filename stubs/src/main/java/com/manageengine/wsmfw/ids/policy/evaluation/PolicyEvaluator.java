/*
 * Stand-in for the policy engine (com.manageengine.wsmfw.ids.policy), which no registry serves:
 * matches the enabled policies, in priority order (lowest number first), against an input JSON
 * object through their criteria trees (a dotted key reaches into nested objects), stops at the
 * first match or collects all as the algorithm says, and with execution runs each matched
 * action's handler class (a PolicyActionHandler with a no-argument constructor) where one is named.
 */
package com.manageengine.wsmfw.ids.policy.evaluation;

import com.manageengine.criteriamatcher.common.datacontainer.MapData;
import com.manageengine.criteriamatcher.core.methodmatcher.MethodBasedMatcher;
import com.manageengine.wsmfw.ids.policy.evaluation.algorithm.EvaluationAlgorithmType;
import com.manageengine.wsmfw.ids.policy.model.Policy;
import com.manageengine.wsmfw.ids.policy.model.PolicyEvaluationResult;
import com.manageengine.wsmfw.ids.policy.model.PolicyEvaluationResult.PolicyExecutionContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public final class PolicyEvaluator {

    private PolicyEvaluator() {
    }

    public static PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input, EvaluationAlgorithmType algorithm) {
        MapData data = new MapData(input.toMap());
        List<PolicyExecutionContext> matched = new ArrayList<>();
        List<Policy> ordered = policies.stream()
                .filter(policy -> Boolean.TRUE.equals(policy.isEnabled()))
                .sorted(Comparator.comparing(Policy::getPriority, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        for (Policy policy : ordered) {
            if (policy.getEvaluationCriteria() == null || !new MethodBasedMatcher(policy.getEvaluationCriteria()).match(data)) {
                continue;
            }
            matched.add(new PolicyExecutionContext(policy, algorithm.isExecute() ? execute(policy, input) : null));
            if (algorithm.isFirstMatchOnly()) {
                break;
            }
        }
        return new PolicyEvaluationResult(matched);
    }

    private static JSONObject execute(Policy policy, JSONObject input) {
        String handlerClass = policy.getPolicyActionMeta() == null ? null : policy.getPolicyActionMeta().getHandlerClass();
        if (handlerClass == null || handlerClass.isBlank()) {
            return null;
        }
        try {
            Class<?> type;
            try {
                type = Class.forName(handlerClass);
            } catch (ClassNotFoundException e) {
                return null; // a handler of another process: nothing to run here
            }
            PolicyActionHandler handler = (PolicyActionHandler) type.getDeclaredConstructor().newInstance();
            return handler.execute(policy, input);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot run the action handler " + handlerClass, e);
        }
    }
}
