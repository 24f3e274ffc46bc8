/*
 * Pairs the chosen action with the policies that matched.
 */
package com.zoho.log360.casb.crps.policy;

import com.manageengine.wsmfw.ids.policy.model.Policy;
import com.zoho.log360.casb.crps.entities.PolicyAction;

import java.util.List;

public record PolicyResult(PolicyAction action, List<Policy> matchedPolicies) {

    @Override
    public String toString() {
        // Null, not an empty string, when nothing matched; otherwise display names joined by
        // commas, such as "A,B".
        return matchedPolicies().isEmpty() ? null : String.join(",", matchedPolicies().stream().map(Policy::getDisplayName).toArray(String[]::new));
    }

    public boolean shouldBlock() {
        return action() == PolicyAction.BLOCK;
    }
}
