package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.manageengine.wsmfw.ids.policy.model.Policy;

import java.util.List;

/**
 * A fetched policy bundle: the {@link Policy} body plus its {@link #parameters}
 * (for {@code ${name}} placeholder hydration) and its response-{@link #redaction} config. The
 * fetch client ({@link com.zoho.log360.casb.crps.controller.mcp.SecureAIController}) returns one
 * of these per id, and {@link McpGatewayCatalogSync} copies each part into the matching registry
 * map.
 */
public record PolicyBundle(
        Policy policy,
        List<PolicyParameter> parameters,
        PolicyRedaction redaction) {
}
