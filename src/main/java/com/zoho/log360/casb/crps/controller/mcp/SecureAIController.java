/*
 * Talks to the MCP gateway control plane. It reads the gateway catalog, single access or DLP
 * policies and per-user upstream tokens, and it uploads gzipped audit batches. All requests share
 * one HTTP/2 client whose TLS context comes from SecureGatewayTls. The reads go through
 * ProxyHttpRequest with the caller's instance token as the Authorization header and unwrap a data
 * envelope. The upload uses java.net.http directly with the configured auth token. The operations
 * write timed AuditLog.controlPlane entries for their outcomes, and the catalog fetch also
 * replaces the IdP tenant registry and the registered-edition state.
 */
package com.zoho.log360.casb.crps.controller.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.log360.casb.crps.audit.AuditLog;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps.MCPEndpoint;
import com.zoho.log360.casb.crps.http.ApiResponse;
import com.zoho.log360.casb.crps.http.ProxyHttpRequest;
import com.zoho.log360.casb.crps.http.ResponseValidator;
import com.zoho.log360.casb.crps.proxy.mcp.auth.Gateway;
import com.zoho.log360.casb.crps.proxy.mcp.auth.IdpTenantRegistry;
import com.zoho.log360.casb.crps.proxy.mcp.auth.PolicyBundle;
import com.zoho.log360.casb.crps.proxy.mcp.auth.PolicyParameter;
import com.zoho.log360.casb.crps.proxy.mcp.auth.PolicyRedaction;
import com.zoho.log360.casb.crps.proxy.mcp.auth.RegisteredEditionState;
import com.zoho.log360.casb.crps.util.PolicyJsonMapper;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the SecureAI MCP gateway control plane.
 */
public class SecureAIController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecureAIController.class);

    private static final ResponseValidator<Object> VALIDATOR = ResponseValidator.defaultValidator();

    /**
     * Dedicated HTTP/2 client for the MCP control plane, using the TLS context
     * from {@link SecureGatewayTls}.
     */
    private static final HttpClient CONTROL_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(10))
            .sslContext(SecureGatewayTls.sslContext())
            .build();

    /**
     * Query parameter that selects the policy in both the access and DLP policy endpoints.
     */
    private static final String PARAM_POLICY_ID = "policy_id";

    /**
     * Response envelope of the control plane; the payload sits under {@code data}.
     */
    private record AdmpResponse<T>(@JsonProperty("data") T payload) { }

    /**
     * idps stays a raw JsonNode so parseIdpTenants can walk its fields by hand.
     */
    private record Page(List<Gateway> gateways, JsonNode idps, boolean isRegisteredEdition) { }

    /**
     * Fetches this instance's gateway catalog, authenticating with the instance token.
     * Also refreshes the IdP tenant registry and the registered-edition state.
     */
    public List<Gateway> getGatewayToolCatalog(String instanceToken) {
        // Start time for AuditLog.ms, which reports elapsed time in both the success and error
        // entries.
        long t0 = System.nanoTime();
        try {
            String url = MCPEndpoint.MCP_GATEWAY_TOOL_CATALOG.url();

            // The configured URL is used with no query parameters; a malformed URL throws
            // NullPointerException, which the catch below records as an error.
            URI uri = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder()
                    .build()
                    .uri();

            ApiResponse<AdmpResponse<Page>> response = new ProxyHttpRequest<AdmpResponse<Page>>()
                    .client(CONTROL_CLIENT)
                    .uri(uri)
                    .header("Authorization", instanceToken)
                    .method(HttpMethod.GET)
                    .validator(VALIDATOR)
                    .responseType(new TypeReference<AdmpResponse<Page>>() { })
                    .send();

            // A null envelope or payload throws NullPointerException here and is recorded as an
            // error, leaving the registry and edition state unchanged.
            Page payload = response.data().payload();
            List<Gateway> gateways = payload.gateways();
            // Both shared states are replaced only after a successful response, so a failed fetch
            // keeps the previous tenants and edition flag.
            IdpTenantRegistry.replaceAll(parseIdpTenants(payload.idps()));
            RegisteredEditionState.set(payload.isRegisteredEdition());
            // A null gateway list is logged as gateways=0 but still returned as null.
            AuditLog.controlPlane("gateway.catalog.fetch",
                    "gateways=" + (gateways == null ? 0 : gateways.size()),
                    "success", AuditLog.ms(t0));
            return gateways;
        } catch (RuntimeException ex) {
            AuditLog.controlPlane("gateway.catalog.fetch", "-", "error", AuditLog.ms(t0));
            throw ex;
        }
    }

    /** Fetches one access policy by id; returns {@code null} when the policy body is empty. */
    public PolicyBundle getAccessPolicy(String policyId, String instanceToken) {
        return auditedFetchPolicy("policy.fetch.access",
                MCPEndpoint.MCP_ACCESS_POLICY.url(), policyId, instanceToken);
    }

    /**
     * Same as getAccessPolicy but for the DLP policy endpoint, under its own audit operation name.
     */
    public PolicyBundle getDlpPolicy(String policyId, String instanceToken) {
        return auditedFetchPolicy("policy.fetch.dlp",
                MCPEndpoint.MCP_DLP_POLICY.url(), policyId, instanceToken);
    }

    /** Shared audit/timing wrapper for a single-policy fetch. */
    private PolicyBundle auditedFetchPolicy(String op, String endpointUrl,
            String policyId, String instanceToken) {
        long t0 = System.nanoTime();
        try {
            PolicyBundle bundle = fetchPolicy(endpointUrl, policyId, instanceToken);
            // For example, a null bundle, or one whose policy() is null, is logged as not_found
            // rather than success.
            AuditLog.controlPlane(op, "policyId=" + policyId,
                    bundle != null && bundle.policy() != null ? "success" : "not_found",
                    AuditLog.ms(t0));
            return bundle;
        } catch (RuntimeException ex) {
            AuditLog.controlPlane(op, "policyId=" + policyId, "error", AuditLog.ms(t0));
            throw ex;
        }
    }

    /** GET the policy at {@code endpointUrl}, selected by the {@link #PARAM_POLICY_ID} query param. */
    private PolicyBundle fetchPolicy(String endpointUrl, String policyId, String instanceToken) {
        // HttpUrl percent-encodes the policy id, so ids with reserved characters are sent safely
        // as one value.
        URI uri = Objects.requireNonNull(HttpUrl.parse(endpointUrl)).newBuilder()
                .addQueryParameter(PARAM_POLICY_ID, policyId)
                .build()
                .uri();

        ApiResponse<AdmpResponse<JsonNode>> response = new ProxyHttpRequest<AdmpResponse<JsonNode>>()
                .client(CONTROL_CLIENT)
                .uri(uri)
                .header("Authorization", instanceToken)
                .method(HttpMethod.GET)
                .validator(VALIDATOR)
                .responseType(new TypeReference<AdmpResponse<JsonNode>>() { })
                .send();

        JsonNode body = response.data().payload();
        // Both a missing payload and a JSON null are treated as "no such policy"; the caller gets
        // null and the audit shows not_found.
        if (body == null || body.isNull()) {
            LOGGER.warn("Empty policy body returned for policy_id={}", policyId);
            return null;
        }

        // The Jackson tree is turned back into text and reparsed as an org.json object, the type
        // the three PolicyBundle parsers take.
        JSONObject policyJson = new JSONObject(body.toString());
        // The snake_case key is tried first and camelCase second; if neither is an object, null
        // goes to PolicyRedaction.fromActionConfig.
        JSONObject actionConfig = policyJson.optJSONObject("policy_action_config");
        if (actionConfig == null) {
            actionConfig = policyJson.optJSONObject("policyActionConfig");
        }
        return new PolicyBundle(
                PolicyJsonMapper.fromJson(policyJson),
                PolicyParameter.fromPolicyJson(policyJson),
                PolicyRedaction.fromActionConfig(actionConfig));
    }

    // ---------------------------------------------------------------------------------------
    // Per-server OAuth user-token lookup
    // ---------------------------------------------------------------------------------------

    /**
     * Result of a user-token lookup: either a non-null {@code token}, or
     * {@code needsLogin} set, optionally with the {@code loginPath} to use.
     */
    public record UserTokenResult(String token, boolean needsLogin, String loginPath) { }

    /**
     * Looks up the access token for a (serverId, sub) pair from the app server's
     * user-token endpoint.
     *
     * @param serverId  upstream server identifier.
     * @param sub       JWT subject of the user.
     * @param iss       optional JWT issuer; omitted when blank.
     * @param instanceToken instance auth token.
     */
    public UserTokenResult getUserToken(String serverId, String sub, String iss, String instanceToken) {
        long t0 = System.nanoTime();
        try {
            HttpUrl.Builder builder = Objects.requireNonNull(
                            HttpUrl.parse(MCPEndpoint.MCP_USER_TOKEN.url()))
                    .newBuilder()
                    .addQueryParameter("serverId", serverId)
                    .addQueryParameter("sub", sub);
            // A null or blank issuer is left out of the query entirely rather than sent as an
            // empty value.
            if (iss != null && !iss.isBlank()) {
                builder.addQueryParameter("iss", iss);
            }

            ApiResponse<AdmpResponse<JsonNode>> response = new ProxyHttpRequest<AdmpResponse<JsonNode>>()
                    .client(CONTROL_CLIENT)
                    .uri(builder.build().uri())
                    .header("Authorization", instanceToken)
                    .method(HttpMethod.GET)
                    .validator(VALIDATOR)
                    .responseType(new TypeReference<AdmpResponse<JsonNode>>() { })
                    .send();

            JsonNode body = response.data().payload();
            // Built only after a response arrives; the error path below logs just the server id.
            String target = "server=" + serverId + " sub=" + sub + " iss=" + (iss == null ? "-" : iss);
            if (body == null || body.isNull()) {
                AuditLog.controlPlane("usertoken.resolve", target, "needs_login", AuditLog.ms(t0));
                // An empty payload means login is needed, with no login path to offer.
                return new UserTokenResult(null, true, null);
            }
            // path() returns a missing node for absent fields, and asText(null) turns missing and
            // JSON-null values into Java null.
            String token = body.path("token").asText(null);
            String loginPath = body.path("loginPath").asText(null);
            boolean hasToken = token != null && !token.isBlank();
            AuditLog.controlPlane("usertoken.resolve", target,
                    hasToken ? "token" : "needs_login", AuditLog.ms(t0));
            // For example, {"token":"","loginPath":"/auth"} gives (null, true, "/auth"); loginPath
            // is passed through even when a token is present.
            return new UserTokenResult(hasToken ? token : null, !hasToken, loginPath);
        } catch (RuntimeException ex) {
            AuditLog.controlPlane("usertoken.resolve", "server=" + serverId, "error", AuditLog.ms(t0));
            throw ex;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Audit-log upload
    // ---------------------------------------------------------------------------------------

    /**
     * Uploads an already gzipped NDJSON batch of audit logs to the
     * {@code MCP_AUDIT_LOG_UPLOAD} endpoint.
     *
     * <p>Throws {@link RuntimeException} (with the truncated response body in the
     * message) on any non-2xx response.
     *
     * @throws Exception on transport failure.
     */
    public void uploadAuditLogs(byte[] gzippedNdjson, long recordCount) throws Exception {
        long t0 = System.nanoTime();
        // Uses the configured authToken, not a caller's instance token, and bypasses
        // ProxyHttpRequest and its validator.
        SecureAIControllerProps props = SecureAIControllerProps.props();
        URI uri = URI.create(MCPEndpoint.MCP_AUDIT_LOG_UPLOAD.url());
        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-ndjson")
                .header("Content-Encoding", "gzip")
                .header("Authorization", props.authToken())
                .header("X-Batch-Size", String.valueOf(recordCount))
                .POST(HttpRequest.BodyPublishers.ofByteArray(gzippedNdjson))
                .build();

        // Transport failures (IOException, InterruptedException) come out of send before any audit
        // entry is written.
        HttpResponse<String> response = CONTROL_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200–299 is logged as an error, then thrown with the status and the
        // start of the response body.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            AuditLog.controlPlane("audit.upload", "records=" + recordCount, "error", AuditLog.ms(t0));
            throw new RuntimeException("Audit log upload failed: HTTP "
                    + response.statusCode() + " body=" + truncate(response.body()));
        }
        AuditLog.controlPlane("audit.upload", "records=" + recordCount, "success", AuditLog.ms(t0));
    }

    private static String truncate(String s) {
        if (s == null) return "";
        // For example, a 300-character body keeps its first 256 UTF-16 units plus an ellipsis; a
        // null body becomes an empty string.
        return s.length() > 256 ? s.substring(0, 256) + "…" : s;
    }

    /**
     * Maps each IdP key to its non-blank {@code tenantIds}. Entries without a
     * {@code tenantIds} array or with no usable ids are skipped; non-object input
     * yields an empty map.
     */
    private static Map<String, Set<String>> parseIdpTenants(JsonNode idps) {
        // For example, {"idpA":{"tenantIds":[" t1 ","","t1","t2"]},"idpB":{}} gives {idpA=[t1,
        // t2]}. Values are trimmed and deduplicated in their first-seen order, and idpB is dropped
        // because it has no tenantIds array.
        if (idps == null || !idps.isObject()) return Map.of();
        var map = new HashMap<String, Set<String>>();
        var fields = idps.fields();
        while (fields.hasNext()) {
            var entry = fields.next();
            JsonNode tids = entry.getValue().path("tenantIds");
            if (!tids.isArray()) continue;
            var set = new LinkedHashSet<String>();
            for (JsonNode t : tids) {
                String v = t.asText("").trim();
                if (!v.isEmpty()) set.add(v);
            }
            if (!set.isEmpty()) {
                map.put(entry.getKey(), set);
            }
        }
        return map;
    }
}
