/*
 * Holds control policies either as a parsed list or as one raw string.
 */
package com.zoho.log360.casb.crps.controller.responses;

import com.manageengine.wsmfw.ids.policy.model.Policy;

import java.util.List;

public record ControlPolicies(List<Policy> policies) {

    public record stringResponse(String policies) {
    }

}
