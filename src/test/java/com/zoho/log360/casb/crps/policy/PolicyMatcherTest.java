/*
 * Parses two policies from JSON with PolicyJsonMapper. One is an access policy whose criteria tree
 * ORs two country codes; the other is a session policy written with different field names and a
 * criteria list. PolicyMatcher is then run for one policy type at a time. The test checks that a
 * matcher applies only policies of its own type, that country values match whatever their case,
 * and that a blocking result names the matched policy. It also checks that writing the policies to
 * JSON and reading them back keeps them working.
 */
package com.zoho.log360.casb.crps.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.controller.responses.ControlPolicies;
import com.zoho.log360.casb.crps.entities.PolicyType;
import com.zoho.log360.casb.crps.util.PolicyJsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PolicyMatcherTest {

    /**
     * The two entries name the same fields differently (enabled or is_enabled, policyTypeName or
     * policy_type_name, policyActionMeta or policy_action), and one uses a criteria tree, the
     * other a list. Both forms parse.
     */
    private static final String POLICIES = """
            [{"id": 1, "displayName": "Block CN and RU", "enabled": true, "priority": 1,
              "policyTypeName": "ACCESS_POLICY", "policyActionMeta": {"id": 2, "name": "block"},
              "evaluationCriteria": {"connector": "OR",
                "leftCriteria": {"connector": false, "criterion": {"key": "access_countryCode", "value": "cn", "comparisonString": "EQUALS"}},
                "rightCriteria": {"connector": false, "criterion": {"key": "access_countryCode", "value": "ru", "comparisonString": "EQUALS"}}}},
             {"id": 2, "displayName": "Session rule", "is_enabled": true, "priority": 2,
              "policy_type_name": "SESSION_POLICY", "policy_action": {"id": 2, "name": "block"},
              "adsCriteriaDetails": [{"criteriaId": 9, "criteria": {"criterion": {"key": "access_countryCode", "value": "in", "comparisonString": "EQUALS"}}}]}]
            """;

    @Test
    void controlPolicyFromJsonBlocksOneCountryAndAllowsAnother() {
        ControlPolicies policies = new ControlPolicies(PolicyJsonMapper.fromJsonArray(new JSONArray(POLICIES)));
        PolicyMatcher matcher = new PolicyMatcher(PolicyType.ACCESS_POLICY);

        // The input "RU" is upper case and the policy value "ru" lower case; the match still
        // succeeds.
        PolicyResult blocked = matcher.applyPolicy(policies, new JSONObject().put("access_countryCode", "RU"));
        assertTrue(blocked.shouldBlock());
        // toString of a blocking result gives the matched policy's displayName.
        assertEquals("Block CN and RU", blocked.toString());

        // the session policy would match "in", but an access matcher leaves it out
        PolicyResult allowed = matcher.applyPolicy(policies, new JSONObject().put("access_countryCode", "IN"));
        assertFalse(allowed.shouldBlock());
        // With no match, matchedPolicies is empty rather than null.
        assertTrue(allowed.matchedPolicies().isEmpty());

        // The same country with a session matcher hits policy 2.
        assertTrue(new PolicyMatcher(PolicyType.SESSION_POLICY)
                .applyPolicy(policies, new JSONObject().put("access_countryCode", "in")).shouldBlock());
    }

    @Test
    void policyJsonSurvivesARoundTrip() {
        // Parses, writes the result back to JSON and parses that again.
        JSONArray json = PolicyJsonMapper.toJsonArray(PolicyJsonMapper.fromJsonArray(new JSONArray(POLICIES)));
        ControlPolicies again = new ControlPolicies(PolicyJsonMapper.fromJsonArray(json));
        assertTrue(new PolicyMatcher(PolicyType.ACCESS_POLICY)
                .applyPolicy(again, new JSONObject().put("access_countryCode", "cn")).shouldBlock());
        // Index 1 is the second JSON entry, so the list keeps the input order.
        assertEquals("SESSION_POLICY", again.policies().get(1).getPolicyTypeName());
    }
}
