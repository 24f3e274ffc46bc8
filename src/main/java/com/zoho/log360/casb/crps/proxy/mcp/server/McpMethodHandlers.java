package com.zoho.log360.casb.crps.proxy.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.log360.casb.crps.proxy.mcp.MCPAuditLogger;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditAttrs;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;
import com.zoho.log360.casb.crps.proxy.mcp.auth.Gateway;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayRegistry;
import com.zoho.log360.casb.crps.proxy.mcp.auth.PerUserTokenResolver;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-method handlers for the gateway acting as an MCP server. Upstream servers
 * are looked up through {@link McpGatewayRegistry}, scoped to the gateway of the
 * current request.
 *
 * <p>This class is stateless: per-request context (Mcp session, gateway, etc.)
 * is passed in by the caller.
 */
public final class McpMethodHandlers {
    private static final Logger LOGGER = LoggerFactory.getLogger(McpMethodHandlers.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private McpMethodHandlers() {}

    // ─── initialize ──────────────────────────────────────────────────────────

    /**
     * Public-facing initialize. Mints a fresh Mcp-Session-Id and returns the
     * gateway's aggregated capabilities. Per-upstream initialize is lazy —
     * happens on first use, in {@link #ensureUpstreamSession(String, Gateway.Server)}.
     */
    public static JsonNode initialize(JsonNode params, ChannelHandlerContext ctx) {
        McpServerSession session = McpSessionRegistry.create();
        String clientVersion = null;
        if (params != null && params.isObject()) {
            clientVersion = params.path("protocolVersion").asText(null);
            session.clientProtocolVersion(clientVersion);
            session.clientCapabilities(params.get("capabilities"));
            JsonNode clientInfo = params.get("clientInfo");
            session.clientInfo(clientInfo);
            if (clientInfo != null) {
                session.clientName(clientInfo.path("name").asText(null));
                session.clientVersion(clientInfo.path("version").asText(null));
            }
        }
        session.initialized(true);
        McpAuditEvent audit = ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).get();
        if (audit != null) {
            audit.setMcpClient(session.clientName());
            audit.setMcpClientVersion(session.clientVersion());
            MCPAuditLogger.primeSessionGeo(session, audit.getClientIp());
        }

        // Response uses the version we honoured: echo the supported client
        // request or negotiate down to our floor.
        ObjectNode result = JSON.createObjectNode();
        result.put("protocolVersion", negotiateProtocolVersion(clientVersion));
        result.set("capabilities", gatewayCapabilities(requestGateway(audit)));
        ObjectNode serverInfo = result.putObject("serverInfo");
        serverInfo.put("name", "MCP Gateway");
        serverInfo.put("version", "1.0.0");
        // Custom non-standard extension: the gateway session id surfaced to clients via result.
        result.put("_gw_session_id", session.sessionId());
        return result;
    }

    /**
     * Honour the client's requested protocol version if we support it,
     * otherwise downgrade to our floor.
     */
    private static String negotiateProtocolVersion(String clientVersion) {
        if (clientVersion != null
                && JsonRpc.SUPPORTED_PROTOCOL_VERSIONS.contains(clientVersion)) {
            return clientVersion;
        }
        return JsonRpc.MCP_PROTOCOL_VERSION;
    }

    // ─── aggregated capabilities ─────────────────────────────────────────────

    /**
     * Per-gateway capability aggregation. We walk the gateway's servers and only
     * set a capability flag if at least one server actually exposes that
     * primitive (non-empty tools / resources / prompts). Logging is always
     * advertised.
     */
    private static ObjectNode gatewayCapabilities(Gateway gw) {
        ObjectNode caps = JSON.createObjectNode();
        boolean anyTools = false, anyResources = false, anyPrompts = false;
        for (Gateway.Server s : McpGatewayRegistry.serversOf(gw)) {
            if (s.tools() != null && !s.tools().isEmpty()) anyTools = true;
            if (s.resources() != null && !s.resources().isEmpty()) anyResources = true;
            if (s.prompts() != null && !s.prompts().isEmpty()) anyPrompts = true;
        }
        if (anyTools) caps.set("tools", listChangedFalse());
        if (anyResources) caps.set("resources", listChangedFalse());
        if (anyPrompts) caps.set("prompts", listChangedFalse());
        caps.set("logging", JSON.createObjectNode());
        return caps;
    }

    private static ObjectNode listChangedFalse() {
        ObjectNode node = JSON.createObjectNode();
        node.put("listChanged", false);
        return node;
    }

    // ─── ping ────────────────────────────────────────────────────────────────

    public static JsonNode ping() {
        return JSON.createObjectNode();
    }

    // ─── tools/list ──────────────────────────────────────────────────────────

    /** Lists tools across the upstream servers, filtered by policy. */
    public static JsonNode toolsList(String gatewaySessionId, McpAuditEvent audit) {
        // The filtered array is what the client receives — a tool the policy
        // blocks is not listed.
        ArrayNode tools = MCPPolicyEvaluator
                .filterToolsList(audit, gatewaySessionId);
        ObjectNode result = JSON.createObjectNode();
        result.set("tools", tools);
        return result;
    }

    public static JsonNode toolsCall(JsonNode params, String gatewaySessionId, McpAuditEvent audit) {
        String name = requireString(params, "name", "tools/call.params.name is required");
        McpNames.Parsed parsed = McpNames.parse(name)
                .orElseThrow(() -> new McpDispatchException(-32003,
                        "Tool name must be namespaced as '<serverPrefix>_<toolName>': " + name));
        // Gateway-scoped routing: resolve the upstream by prefix *within this
        // request's gateway*, never a server that belongs to a sibling gateway.
        Gateway gw = requestGateway(audit);
        Gateway.Server upstream = McpGatewayRegistry.serverByPrefixIn(gw, parsed.serverId())
                .orElseThrow(() -> new McpDispatchException(-32003,
                        "No upstream registered with prefix: " + parsed.serverId()));

        // Catalog gate: only route tools the upstream server declares in its catalog.
        if (!toolInCatalog(upstream, parsed.localName())) {
            throw new McpDispatchException(-32003,
                    "Tool not found in server catalog: " + name);
        }

        JsonNode inboundArguments = params != null && params.has("arguments")
                ? params.get("arguments") : null;

        // Policy gate on the call before anything is forwarded upstream.
        MCPPolicyEvaluator.gateToolsCall(audit, gatewaySessionId, parsed.serverId(),
                parsed.localName(), inboundArguments);

        // Per-user upstreams need the caller's own Bearer: resolve it (or raise a
        // sign-in challenge) before the upstream session is initialized with it.
        String perUserBearer = null;
        if (upstream.perUser()) {
            PerUserTokenResolver.Resolution res =
                    PerUserTokenResolver.resolve(
                            upstream.id(), audit.getPrincipalSub(), audit.getPrincipalIss());
            if (!res.hasToken()) {
                throw authRequired(upstream, res.loginUrl());
            }
            perUserBearer = res.token();
        }

        McpUpstreamBinding binding = ensureUpstreamSession(gatewaySessionId, upstream, perUserBearer);

        // Outbound scanner gate — sanitise arguments before forwarding upstream.
        JsonNode sanitizedArguments = MCPPolicyEvaluator
                .scanToolsCallRequest(audit, gatewaySessionId, parsed.serverId(),
                        parsed.localName(), inboundArguments);

        // Upstream params carry the local tool name and the sanitised arguments.
        ObjectNode upstreamParams = JSON.createObjectNode();
        upstreamParams.put("name", parsed.localName());
        if (sanitizedArguments != null) upstreamParams.set("arguments", sanitizedArguments);

        JsonNode response = McpUpstreamClient.call(
                upstream, binding.upstreamSessionId(), "tools/call", upstreamParams, perUserBearer);
        JsonNode result = extractResultOrThrow(response, "tools/call to " + parsed.serverId());

        // Inbound scanner gate — scan the result before it reaches the client.
        return MCPPolicyEvaluator
                .scanToolsCallResponse(audit, gatewaySessionId, parsed.serverId(),
                        parsed.localName(), result);
    }

    // ─── resources/list, resources/read ──────────────────────────────────────

    public static JsonNode resourcesList(McpAuditEvent audit) {
        ArrayNode resources = JSON.createArrayNode();
        for (Gateway.Server entry : McpGatewayRegistry.serversOf(requestGateway(audit))) {
            if (entry.resources() == null) continue;
            for (JsonNode r : entry.resources()) {
                JsonNode clone = r.deepCopy();
                // Resource URIs are not namespaced — each resource is tagged with
                // the id of the server that lists it so resources/read can route it.
                if (clone.isObject()) {
                    ((ObjectNode) clone).put("_gw_server_id", entry.id());
                    resources.add(clone);
                }
            }
        }
        ObjectNode result = JSON.createObjectNode();
        result.set("resources", resources);
        return result;
    }

    public static JsonNode resourcesTemplatesList(JsonNode params, String gatewaySessionId, McpAuditEvent audit) {
        ArrayNode templates = JSON.createArrayNode();
        for (Gateway.Server entry : McpGatewayRegistry.serversOf(requestGateway(audit))) {
            try {
                McpUpstreamBinding b = ensureUpstreamSession(gatewaySessionId, entry);
                JsonNode upstreamResponse = McpUpstreamClient.call(
                        entry, b.upstreamSessionId(), "resources/templates/list", params);
                JsonNode upstreamTemplates = upstreamResponse.path("result").path("resourceTemplates");
                if (upstreamTemplates.isArray()) {
                    for (JsonNode t : upstreamTemplates) {
                        templates.add(t);
                    }
                }
            } catch (Exception e) {
                // Best-effort: skip this upstream's templates if it can't be reached
                // but keep aggregating the rest.
                LOGGER.warn("resources/templates/list upstream {} failed: {}", entry.id(), e.getMessage());
            }
        }
        ObjectNode result = JSON.createObjectNode();
        result.set("resourceTemplates", templates);
        return result;
    }

    public static JsonNode resourcesRead(JsonNode params, String gatewaySessionId, McpAuditEvent audit) {
        String uri = requireString(params, "uri", "resources/read.params.uri is required");
        // Two paths: (1) caller came in via resources/list so we know the serverId;
        // (2) caller constructed the URI themselves and we have to discover. Path (2)
        // is best-effort: the first upstream that serves the URI handles it.
        String serverIdHint = params.path("_gw_server_id").asText(null);
        Gateway gw = requestGateway(audit);
        if (serverIdHint != null) {
            Gateway.Server upstream = McpGatewayRegistry.serverByIdIn(gw, serverIdHint)
                    .orElseThrow(() -> new McpDispatchException(-32003,
                            "No upstream registered with id: " + serverIdHint));
            String perUserBearer = resolvePerUserBearer(upstream, audit);
            McpUpstreamBinding binding = ensureUpstreamSession(gatewaySessionId, upstream, perUserBearer);
            JsonNode sanitized = stripGwMarkers(params);
            JsonNode response = McpUpstreamClient.call(upstream, binding.upstreamSessionId(),
                    "resources/read", sanitized, perUserBearer);
            return extractResultOrThrow(response, "resources/read to " + serverIdHint);
        }
        // Fallback: ask each upstream — the first one that doesn't return an error wins.
        for (Gateway.Server entry : McpGatewayRegistry.serversOf(gw)) {
            try {
                McpUpstreamBinding binding = ensureUpstreamSession(gatewaySessionId, entry);
                JsonNode response = McpUpstreamClient.call(entry, binding.upstreamSessionId(),
                        "resources/read", params);
                if (!response.has("error")) return extractResultOrThrow(response, "resources/read");
            } catch (Exception ignore) {
                // Try the next upstream.
            }
        }
        throw new McpDispatchException(-32003, "No upstream could serve resources/read for " + uri);
    }

    public static JsonNode resourcesSubscribe(JsonNode params, String gatewaySessionId, McpAuditEvent audit) {
        return forwardWithServerHint(params, gatewaySessionId, audit, "resources/subscribe", "resources/subscribe");
    }

    public static JsonNode resourcesUnsubscribe(JsonNode params, String gatewaySessionId, McpAuditEvent audit) {
        return forwardWithServerHint(params, gatewaySessionId, audit, "resources/unsubscribe", "resources/unsubscribe");
    }

    // ─── prompts ─────────────────────────────────────────────────────────────

    public static JsonNode promptsList(McpAuditEvent audit) {
        ArrayNode prompts = JSON.createArrayNode();
        for (Gateway.Server entry : McpGatewayRegistry.serversOf(requestGateway(audit))) {
            if (entry.prompts() == null) continue;
            for (JsonNode p : entry.prompts()) {
                JsonNode clone = p.deepCopy();
                if (clone.isObject()) {
                    String local = clone.path("name").asText();
                    ((ObjectNode) clone).put("name", McpNames.namespace(entry.prefix(), local));
                    prompts.add(clone);
                }
            }
        }
        ObjectNode result = JSON.createObjectNode();
        result.set("prompts", prompts);
        return result;
    }

    public static JsonNode promptsGet(JsonNode params, String gatewaySessionId, McpAuditEvent audit) {
        String name = requireString(params, "name", "prompts/get.params.name is required");
        McpNames.Parsed parsed = McpNames.parse(name)
                .orElseThrow(() -> new McpDispatchException(-32003,
                        "Prompt name must be namespaced as '<serverPrefix>_<promptName>': " + name));
        Gateway.Server upstream = McpGatewayRegistry.serverByPrefixIn(requestGateway(audit), parsed.serverId())
                .orElseThrow(() -> new McpDispatchException(-32003,
                        "No upstream registered with prefix: " + parsed.serverId()));
        String perUserBearer = resolvePerUserBearer(upstream, audit);
        McpUpstreamBinding binding = ensureUpstreamSession(gatewaySessionId, upstream, perUserBearer);
        ObjectNode upstreamParams = JSON.createObjectNode();
        upstreamParams.put("name", parsed.localName());
        if (params != null && params.has("arguments")) upstreamParams.set("arguments", params.get("arguments"));
        JsonNode response = McpUpstreamClient.call(upstream, binding.upstreamSessionId(),
                "prompts/get", upstreamParams, perUserBearer);
        return extractResultOrThrow(response, "prompts/get to " + parsed.serverId());
    }

    // ─── completion ──────────────────────────────────────────────────────────

    public static JsonNode completionComplete(JsonNode params, String gatewaySessionId, McpAuditEvent audit) {
        if (params == null) throw new McpDispatchException(-32602, "Missing params");
        // Routing uses the namespaced ref.name: its prefix selects the upstream and
        // the local name is forwarded in its place.
        String refName = params.path("ref").path("name").asText("");
        if (refName.isEmpty()) {
            throw new McpDispatchException(-32602, "ref.name is required");
        }
        McpNames.Parsed parsed = McpNames.parse(refName)
                .orElseThrow(() -> new McpDispatchException(-32003,
                        "ref.name must be namespaced: " + refName));
        Gateway.Server upstream = McpGatewayRegistry.serverByPrefixIn(requestGateway(audit), parsed.serverId())
                .orElseThrow(() -> new McpDispatchException(-32003,
                        "No upstream registered with prefix: " + parsed.serverId()));
        String perUserBearer = resolvePerUserBearer(upstream, audit);
        McpUpstreamBinding binding = ensureUpstreamSession(gatewaySessionId, upstream, perUserBearer);
        JsonNode upstreamParams = params.deepCopy();
        ((ObjectNode) upstreamParams.get("ref")).put("name", parsed.localName());
        JsonNode response = McpUpstreamClient.call(upstream, binding.upstreamSessionId(),
                "completion/complete", upstreamParams, perUserBearer);
        return extractResultOrThrow(response, "completion/complete to " + parsed.serverId());
    }

    // ─── logging ─────────────────────────────────────────────────────────────

    public static JsonNode loggingSetLevel(JsonNode params, McpAuditEvent audit) {
        // Forward to all upstreams of this gateway; failures are ignored.
        for (Gateway.Server entry : McpGatewayRegistry.serversOf(requestGateway(audit))) {
            try {
                McpUpstreamClient.call(entry, null, "logging/setLevel", params);
            } catch (Exception e) {
                LOGGER.debug("logging/setLevel upstream {} failed: {}", entry.id(), e.getMessage());
            }
        }
        return JSON.createObjectNode();
    }

    // ─── notifications ───────────────────────────────────────────────────────

    public static void notification(String method, JsonNode params, String gatewaySessionId) {
        // notifications/initialized is a client → server signal. Accept it silently;
        // per JSON-RPC a notification MUST NOT receive a response.
        if ("notifications/initialized".equals(method)) {
            return;
        }
        // notifications/cancelled is forwarded to every upstream this session has a binding with.
        if ("notifications/cancelled".equals(method)) {
            for (Gateway.Server entry : McpGatewayRegistry.allServers()) {
                try {
                    McpServerSession s = McpSessionRegistry.get(gatewaySessionId).orElse(null);
                    if (s == null) continue;
                    McpUpstreamBinding b = s.upstreamBindings().get(entry.id());
                    if (b == null || b.upstreamSessionId() == null) continue;
                    McpUpstreamClient.call(entry, b.upstreamSessionId(), "notifications/cancelled", params);
                } catch (Exception e) {
                    LOGGER.debug("cancelled notification to {} failed: {}", entry.id(), e.getMessage());
                }
            }
            return;
        }
        // Other notifications broadcast to upstreams with existing sessions.
        if ("notifications/roots/list_changed".equals(method) || "notifications/progress".equals(method)) {
            McpServerSession s = McpSessionRegistry.get(gatewaySessionId).orElse(null);
            if (s == null) return;
            for (Gateway.Server entry : McpGatewayRegistry.allServers()) {
                try {
                    McpUpstreamBinding b = s.upstreamBindings().get(entry.id());
                    if (b == null || b.upstreamSessionId() == null) continue;
                    McpUpstreamClient.call(entry, b.upstreamSessionId(), method, params);
                } catch (Exception e) {
                    LOGGER.debug("notification {} to {} failed: {}", method, entry.id(), e.getMessage());
                }
            }
            return;
        }
        LOGGER.debug("Unhandled notification: {}", method);
    }

    // ─── upstream session lifecycle ──────────────────────────────────────────

    /**
     * Lazily initialize the upstream MCP session that backs the given gateway
     * session, and cache the upstream sessionId in the gateway session's
     * per-upstream binding map. Subsequent calls thread the upstream sessionId
     * so the upstream MCP server associates the two.
     */
    private static McpUpstreamBinding ensureUpstreamSession(String gatewaySessionId, Gateway.Server upstream) {
        return ensureUpstreamSession(gatewaySessionId, upstream, null);
    }

    /**
     * @param bearerOverride a per-user upstream Bearer the caller already
     *                       resolved; null for non-per-user.
     */
    private static McpUpstreamBinding ensureUpstreamSession(String gatewaySessionId,
                                                            Gateway.Server upstream,
                                                            String bearerOverride) {
        McpServerSession session = McpSessionRegistry.get(gatewaySessionId)
                .orElseThrow(() -> new McpDispatchException(-32004,
                        "Unknown or expired Mcp-Session-Id"));
        return session.upstreamBindings().computeIfAbsent(upstream.id(), id -> {
            McpUpstreamBinding binding = new McpUpstreamBinding(id);
            McpUpstreamClient.UpstreamInitializeResult result =
                    McpUpstreamClient.initialize(upstream, session.clientCapabilities(),
                            session.clientProtocolVersion(), bearerOverride);
            if (result.responseBody() != null && result.responseBody().has("error")) {
                throw new McpDispatchException(-32000,
                        "Upstream " + id + " initialize failed: "
                                + result.responseBody().path("error").path("message").asText());
            }
            binding.upstreamSessionId(result.sessionId());
            if (result.responseBody() != null && result.responseBody().has("result")) {
                JsonNode uresult = result.responseBody().get("result");
                binding.upstreamCapabilities(uresult.get("capabilities"));
                binding.upstreamServerInfo(uresult.get("serverInfo"));
            }
            binding.initialized(true);
            LOGGER.info("Initialized upstream session: gw={} upstream={} upstreamSid={}",
                    gatewaySessionId, id, result.sessionId());
            // Send notifications/initialized to the upstream as a post-initialize signal.
            // Fire-and-forget — failure is non-fatal because the initialize already succeeded.
            try {
                McpUpstreamClient.call(upstream, result.sessionId(), "notifications/initialized",
                        null, bearerOverride);
            } catch (Exception e) {
                LOGGER.debug("Failed to send initialized notification to {}: {}", id, e.getMessage());
            }
            return binding;
        });
    }

    /**
     * Build the -32005 "sign-in required" error for a per-user upstream the
     * caller hasn't connected yet. Carries the resource-metadata pointer so an
     * MCP-aware client can kick off its own OAuth flow.
     */
    private static McpDispatchException authRequired(Gateway.Server upstream, String loginUrl) {
        ObjectNode data = JSON.createObjectNode();
        data.put("authRequired", true);
        // The prefix is the label used for the sign-in UX.
        data.put("server", upstream.prefix());
        String message;
        if (loginUrl != null && !loginUrl.isBlank()) {
            data.put("loginUrl", loginUrl);
            data.put("www_authenticate", "Bearer resource_metadata=\"" + loginUrl + "\"");
            message = "Sign in to " + upstream.prefix() + " to use this tool: " + loginUrl;
        } else {
            message = "Sign in required for " + upstream.prefix();
        }
        return new McpDispatchException(-32005, message, data);
    }

    /** The caller's Bearer for a per-user upstream (or a sign-in challenge); null otherwise. */
    private static String resolvePerUserBearer(Gateway.Server upstream, McpAuditEvent audit) {
        if (!upstream.perUser()) return null;
        PerUserTokenResolver.Resolution res =
                PerUserTokenResolver.resolve(
                        upstream.id(), audit.getPrincipalSub(), audit.getPrincipalIss());
        if (!res.hasToken()) {
            throw authRequired(upstream, res.loginUrl());
        }
        return res.token();
    }

    /** Shared path for subscribe/unsubscribe which need a server hint. */
    private static JsonNode forwardWithServerHint(JsonNode params, String gatewaySessionId,
                                                  McpAuditEvent audit,
                                                  String method, String label) {
        String serverIdHint = params == null ? null : params.path("_gw_server_id").asText(null);
        if (serverIdHint == null) {
            throw new McpDispatchException(-32602,
                    "params._gw_server_id is required for " + label);
        }
        Gateway.Server upstream = McpGatewayRegistry.serverByIdIn(requestGateway(audit), serverIdHint)
                .orElseThrow(() -> new McpDispatchException(-32003,
                        "No upstream registered with id: " + serverIdHint));
        String perUserBearer = resolvePerUserBearer(upstream, audit);
        McpUpstreamBinding binding = ensureUpstreamSession(gatewaySessionId, upstream, perUserBearer);
        JsonNode sanitized = stripGwMarkers(params);
        JsonNode response = McpUpstreamClient.call(upstream, binding.upstreamSessionId(), method, sanitized,
                perUserBearer);
        return extractResultOrThrow(response, label + " to " + serverIdHint);
    }

    /**
     * The gateway this request is scoped to, or null when the audit event
     * carries no gateway slug or the slug is not registered.
     */
    private static Gateway requestGateway(McpAuditEvent audit) {
        return audit == null || audit.getGatewaySlug() == null
                ? null : McpGatewayRegistry.forSlug(audit.getGatewaySlug()).orElse(null);
    }

    /**
     * Whether {@code localName} appears in the upstream server's declared tool catalog.
     * Matches the raw name or the namespaced form {@code {prefix}_{name}}.
     */
    private static boolean toolInCatalog(Gateway.Server upstream, String localName) {
        if (upstream == null || upstream.tools() == null || localName == null) return false;
        String namespaced = upstream.prefix() + "_" + localName;
        for (Gateway.Tool t : upstream.tools()) {
            if (t == null) continue;
            if (localName.equals(t.name()) || namespaced.equals(t.name())) return true;
        }
        return false;
    }

    /** Strip the gateway marker key {@code _gw_server_id} before forwarding params upstream. */
    private static JsonNode stripGwMarkers(JsonNode params) {
        if (params == null || !params.isObject()) return params;
        JsonNode copy = params.deepCopy();
        ((ObjectNode) copy).remove("_gw_server_id");
        return copy;
    }

    /**
     * Pull {@code result} out of an upstream JSON-RPC response. If the upstream
     * returned an error, throw a {@link McpDispatchException} with the same
     * code/message so the client sees a consistent error shape.
     */
    private static JsonNode extractResultOrThrow(JsonNode upstreamResponse, String label) {
        if (upstreamResponse == null) {
            throw new McpDispatchException(-32000, label + ": empty response");
        }
        if (upstreamResponse.has("error")) {
            JsonNode err = upstreamResponse.get("error");
            int code = err.path("code").asInt(-32000);
            String message = err.path("message").asText(label + " failed");
            throw new McpDispatchException(code, message);
        }
        return upstreamResponse.path("result");
    }

    private static String requireString(JsonNode params, String field, String errorMessage) {
        if (params == null || !params.has(field) || params.get(field).asText("").isEmpty()) {
            throw new McpDispatchException(-32602, errorMessage);
        }
        return params.get(field).asText();
    }
}
