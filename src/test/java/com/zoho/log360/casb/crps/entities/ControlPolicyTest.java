/*
 * Builds ControlPolicy objects straight from criteria text and checks matchAgainst on JSON
 * attribute maps. The cases are an OR nested inside an AND, three conditions at one level with a
 * decimal bound, and an IP range compared as addresses. There is also a NOT_CONTAINS on a
 * comma-separated list, and an empty criteria string.
 */
package com.zoho.log360.casb.crps.entities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ControlPolicyTest {

    @Test
    void matchesOnCountryCodeAndNumbers() {
        ControlPolicy policy = new ControlPolicy(1, "geo", "ACCESS_POLICY", "high", 2,
                "(((access_countryCode = us) OR (access_countryCode = ca)) AND (risk >= 5))");
        // "ca" and 7 >= 5 satisfy both halves of the AND. The next two fail on the risk part (3)
        // and the country part ("in") in turn.
        assertTrue(policy.matchAgainst(new JSONObject().put("access_countryCode", "ca").put("risk", 7)));
        assertFalse(policy.matchAgainst(new JSONObject().put("access_countryCode", "ca").put("risk", 3)));
        assertFalse(policy.matchAgainst(new JSONObject().put("access_countryCode", "in").put("risk", 9)));
        // An empty criteria string does not match even an attribute set that the first policy
        // would accept.
        assertFalse(new ControlPolicy(2, "none", "ACCESS_POLICY", "low", 1, "")
                .matchAgainst(new JSONObject().put("access_countryCode", "us")));
        // three conditions at one level, and a decimal value
        ControlPolicy three = new ControlPolicy(5, "three", "ACCESS_POLICY", "low", 1,
                "((access_countryCode = us) AND (risk >= 2.5) AND (access_deviceType = desktop))");
        assertTrue(three.matchAgainst(new JSONObject().put("access_countryCode", "us").put("risk", 3).put("access_deviceType", "desktop")));
        // risk 2 is below 2.5, so one failing condition out of three makes the whole AND false.
        assertFalse(three.matchAgainst(new JSONObject().put("access_countryCode", "us").put("risk", 2).put("access_deviceType", "desktop")));
    }

    @Test
    void ipRangesCompareAsAddressesThroughTheProgramsOperators() {
        ControlPolicy policy = new ControlPolicy(3, "office", "ACCESS_POLICY", "low", 1,
                "((access_ipAddr >= 10.0.0.10) AND (access_ipAddr <= 10.0.0.200))");
        // as text "10.0.0.99" sorts after "10.0.0.200"; as addresses it lies inside the range
        assertTrue(policy.matchAgainst(new JSONObject().put("access_ipAddr", "10.0.0.99")));
        assertFalse(policy.matchAgainst(new JSONObject().put("access_ipAddr", "10.0.0.201")));
        // user_tags holds vip as one of its comma-separated tags, so NOT_CONTAINS is false.
        assertFalse(new ControlPolicy(4, "tag", "ACCESS_POLICY", "low", 1, "(user_tags NOT_CONTAINS vip)")
                .matchAgainst(new JSONObject().put("user_tags", "gold,vip")));
    }
}
