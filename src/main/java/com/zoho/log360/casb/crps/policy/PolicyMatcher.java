/*
 * Decides whether an input is allowed or blocked by checking it against the control policies of
 * one policy type. The input becomes JSON and two fields are lowercased in place. The policies are
 * then narrowed to enabled ones of this type and evaluated together. The result is BLOCK when any
 * matched policy's action name equals the BLOCK label ignoring case, otherwise ALLOW.
 */
package com.zoho.log360.casb.crps.policy;

import com.manageengine.wsmfw.ids.policy.evaluation.PolicyEvaluator;
import com.manageengine.wsmfw.ids.policy.evaluation.algorithm.EvaluationAlgorithmType;
import com.manageengine.wsmfw.ids.policy.model.Policy;
import com.manageengine.wsmfw.ids.policy.model.PolicyEvaluationResult;
import com.zoho.log360.casb.crps.controller.responses.ControlPolicies;
import com.zoho.log360.casb.crps.entities.PolicyAction;
import com.zoho.log360.casb.crps.entities.PolicyInput;
import com.zoho.log360.casb.crps.entities.PolicyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class PolicyMatcher {

    private final PolicyType policyType;

    public PolicyMatcher(PolicyType policyType) {
        this.policyType = policyType;
    }

    @SneakyThrows
    public PolicyResult applyPolicy(ControlPolicies policies, PolicyInput policyInput) {
        return applyPolicy(policies, policyInput.toJson());
    }

    public PolicyResult applyPolicy(ControlPolicies policies, JSONObject policyInput){

        // Mutates the caller's JSONObject, so the lowercased values remain after the call.
        policyInput = normalizeInput(policyInput);

        if(Objects.nonNull(policies.policies())){
            boolean shouldBlock = false;
            List<Policy> matchedPolicies = new ArrayList<>();

            // Types are matched by exact string equality between the policy's type name and the
            // enum's toString.
            final List<Policy> filteredPolicies = policies.policies().stream()
                    .filter((p) -> p.getPolicyTypeName().equals(policyType.toString()) && p.isEnabled())
                    .collect(Collectors.toList());

            if(!filteredPolicies.isEmpty()){
                final PolicyEvaluationResult result = PolicyEvaluator.evaluate(filteredPolicies, policyInput, EvaluationAlgorithmType.ALL_MATCH_WITHOUT_EXECUTION);
                if(result.isMatched()){
                    // Matched policies are kept in the result even when none of them blocks and
                    // the action stays ALLOW.
                    matchedPolicies = result.getPolicyExecutionContexts().stream().map(PolicyEvaluationResult.PolicyExecutionContext::getPolicy).collect(Collectors.toList());
                    shouldBlock = matchedPolicies.stream().anyMatch((p) -> PolicyAction.BLOCK.getLabel().equalsIgnoreCase(p.getPolicyActionMeta().getName()));
                }
                return new PolicyResult(shouldBlock ? PolicyAction.BLOCK : PolicyAction.ALLOW, matchedPolicies);
            }
        }
        // A null policy list and having no enabled policy of this type both end here with ALLOW
        // and no matches.
        return new PolicyResult(PolicyAction.ALLOW, Collections.emptyList());
    }

    private JSONObject normalizeInput(JSONObject json) {
        normalizeToLowerCase(json, "access_countryCode");
        normalizeToLowerCase(json, "session_metadata_fileName");
        return json;
    }

    /**
     * Lowercases only when the key is present; org.json's getString throws JSONException if the
     * value is not a string.
     */
    private void normalizeToLowerCase(JSONObject json, String key) {
        if (json.has(key)) {
            json.put(key, json.getString(key).toLowerCase());
        }
    }
}
