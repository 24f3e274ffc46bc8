package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.List;
import java.util.Map;

/**
 * Immutable view of the per-slug gateway data the Secure AI proxy uses to
 * authorize an MCP request; accessed via
 * {@link McpGatewayRegistry#forSlug(String)}.
 *
 * @param gatewayId            Id of the gateway.
 * @param name                 Display name.
 * @param slug                 Identifier of the gateway in the public MCP path.
 * @param idp                  IdP id — selects which {@code idp-registry.json} entry applies.
 * @param accessPolicies       Access policy ids of this gateway.
 * @param dlpPolicies          DLP policy ids.
 * @param allowAllPrincipals   When true every subject is allowed through.
 * @param principalClaim       Token claim whose value is matched against principal ids.
 * @param principals           Principals allowed through this gateway.
 * @param servers              MCP servers + tool list.
 * @param policyPrincipals     Policy id → linked subject ids.
 * @param principalAttributes  Subject id → attribute map.
 */
public record Gateway(
    String gatewayId,
    String name,
    String slug,
    String idp,
    List<String> accessPolicies,
    List<String> dlpPolicies,
    boolean allowAllPrincipals,
    String principalClaim,
    List<Gateway.Principal> principals,
    List<Gateway.Server> servers,
    Map<String, List<String>> policyPrincipals,
    Map<String, Map<String, String>> principalAttributes
) {

    /** Principals linked to a specific access policy (policy id → subject ids).
        Null when there is no mapping, the policy id is null or unknown. */
    public List<String> principalsFor(String policyId) {
        // This returns null rather than an empty list, unlike attributesFor, so callers must
        // null-check.
        return policyPrincipals == null || policyId == null ? null : policyPrincipals.get(policyId);
    }

    /** The cached per-subject attribute map. Empty map when the subject is
        unknown or no attributes are loaded. */
    public Map<String, String> attributesFor(String subjectId) {
        // Map.of() is immutable, so callers cannot add attributes through the returned map.
        if (principalAttributes == null || subjectId == null) return Map.of();
        Map<String, String> attrs = principalAttributes.get(subjectId);
        return attrs == null ? Map.of() : attrs;
    }

    /** A principal entry of the gateway: its type (e.g. USER) and id. */
    public record Principal(String type, String id) {}

    /**
     * Whether {@code subjectId} is allowed through this gateway under the simple edge
     * rule: allow-all on, or a USER principal with that subject id. Other principal
     * types are ignored here.
     */
    public boolean principalAllowed(String subjectId) {
        // Allow-all is checked first, so a null or blank subject still passes when it is on.
        if (allowAllPrincipals) {
            return true;
        }
        if (subjectId == null || subjectId.isBlank() || principals == null) {
            return false;
        }
        for (Principal p : principals) {
            // The type match ignores case ("user" counts), but the id match is exact and
            // case-sensitive.
            if ("USER".equalsIgnoreCase(p.type()) && subjectId.equals(p.id())) {
                return true;
            }
        }
        return false;
    }

    /** An MCP server proxied by this gateway. */
    public record Server(
        String id,
        String slug,
        /** "https://upstream.example.com/mcp" — upstream target. */
        String upstreamUrl,
        /** Static token presented to the upstream. */
        String token,
        /** Server-level auth mode: {@code PER_USER_AUTH} ⇒ per-user auth; anything else ⇒
            use the static {@code token}. May be null. */
        String authMode,
        List<Tool> tools,
        /** Upstream {@code resources} array, or {@code null} when not available. */
        ArrayNode resources,
        /** Upstream {@code prompts} array, or {@code null} when not available. */
        ArrayNode prompts,
        /** Custom upstream headers (name → value). May be null. */
        Map<String, String> headers
    ) {
        /**
         * Null-safe accessor for {@code headers}: returns an empty map when no
         * headers are set.
         */
        public Map<String, String> customHeaders() {
            // The empty map is immutable.
            return headers == null ? Map.of() : headers;
        }

        /** The URL slug for this server. Falls back to the id if
            {@code slug} is blank. */
        public String prefix() {
            // A whitespace-only slug such as "  " also falls back to the id.
            return (slug == null || slug.isBlank()) ? id : slug;
        }

        /** True when PER_USER_AUTH is configured for this server. */
        public boolean perUser() { return "PER_USER_AUTH".equalsIgnoreCase(authMode); }
    }

    /** A single tool exposed by a server. */
    public record Tool(
        String id,
        String name,
        String description,
        JsonNode inputSchema,
        String type
    ) {}
}
