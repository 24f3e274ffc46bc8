/*
 * Stand-in for the policy engine (com.manageengine.wsmfw.ids.policy), which no registry serves:
 * what a policy action's handler class implements; PolicyEvaluator runs it on a match when the
 * algorithm executes actions.
 */
package com.manageengine.wsmfw.ids.policy.evaluation;

import com.manageengine.wsmfw.ids.policy.model.Policy;

import org.json.JSONObject;

public interface PolicyActionHandler {

    JSONObject execute(Policy policy, JSONObject input);
}
