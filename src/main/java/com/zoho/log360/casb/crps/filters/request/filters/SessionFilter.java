/*
 * Content filter for proxied requests. willFilter selects requests the session policy enforcer
 * suspects and tags them as file uploads. filter then judges the full body: it blocks a short JSON
 * body marked Blocked, and otherwise returns the enforcer's policy verdict.
 */
package com.zoho.log360.casb.crps.filters.request.filters;

import com.zoho.log360.casb.crps.filters.ContentFilter;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.SessionPolicyEnforcer;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import org.json.JSONObject;

public class SessionFilter implements ContentFilter<ProxyRequest, FullProxyRequest> {

    @Override
    public boolean filter(final FullProxyRequest fullProxyMessage) {

        JSONObject payload = null;
        try {
            // A body that is not a JSON object throws here; payload then stays null and only the
            // policy check decides.
            payload = new JSONObject(fullProxyMessage.content());
        } catch (Exception ignore) {
        }

        // optString gives an empty string for a missing key. A 999-character body with action
        // Blocked returns true; a 1000-character one falls through to the policy check.
        if(payload != null && payload.optString("action").equals("Blocked") && fullProxyMessage.content().length() < 1000) {
            return true;
        }
        return SessionPolicyEnforcer.isPolicyViolated(fullProxyMessage);
    }

    @Override
    public boolean willFilter(final ProxyRequest proxyRequest) {

        if (SessionPolicyEnforcer.isSuspectedRequest(proxyRequest)) {
            proxyRequest.ctx().transactionData().taggedFilter("casb_fileupload");
            return true;

        }

        return false;
    }
}
