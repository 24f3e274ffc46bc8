package com.zoho.log360.casb.crps.proxy.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.log360.casb.crps.proxy.mcp.auth.Gateway;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client for talking to an upstream MCP server. The gateway acts as
 * an MCP client here: it forwards JSON-RPC requests to the upstream URL
 * with the upstream's token (or a bearer override), and translates the
 * response whatever shape it comes back in (plain JSON, or a Server-Sent
 * Events stream) into a single JSON-RPC reply the rest of the gateway can
 * consume uniformly.
 */
public final class McpUpstreamClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(McpUpstreamClient.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One shared client, so connections are reused across all upstream calls.
     */
    private static final HttpClient CLIENT = buildHttpClient();

    /** Monotonic counter used in upstream JSON-RPC ids. */
    private static final AtomicLong INTERNAL_ID = new AtomicLong(1);

    private McpUpstreamClient() {}

    /**
     * Sends an upstream JSON-RPC call using the upstream's own static
     * token. See
     * {@link #call(Gateway.Server, String, String, JsonNode, String)}
     * for behaviour details.
     */
    public static JsonNode call(Gateway.Server upstream, String sessionId,
            String method, JsonNode params) {
        return call(upstream, sessionId, method, params, null);
    }

    /**
     * Sends an upstream JSON-RPC call and returns the response
     * normalized to a single JSON-RPC reply object. Failure modes —
     * transport error, malformed JSON, SSE stream that ends without the
     * matching reply, or upstream 4xx/5xx — produce a synthesized
     * {@code -32000} error so callers can always treat the return value
     * as a valid JSON-RPC response.
     *
     * <p>Always sends
     * {@code Accept: application/json, text/event-stream} and accepts
     * either response shape.
     *
     * @param upstream      the upstream configuration (URL + static token)
     * @param sessionId     upstream session id to thread via the
     *                       {@code Mcp-Session-Id} header, or {@code null}
     * @param method        JSON-RPC method, e.g. {@code tools/list}
     * @param params        JSON-RPC {@code params} node, or {@code null}
     * @param bearerOverride Bearer to use instead of {@code upstream.token()},
     *                       or {@code null} to use the upstream token.
     * @return the upstream's JSON-RPC response, or a synthesized
     *         {@code -32000} error response on failure
     */
    public static JsonNode call(Gateway.Server upstream, String sessionId,
            String method, JsonNode params, String bearerOverride) {
        ObjectNode payload = buildRequest(method, params);
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(upstream.upstreamUrl()))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json, text/event-stream")
                    .header("Authorization", "Bearer " + effectiveToken(upstream, bearerOverride))
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8));
            applyCustomHeaders(builder, upstream);
            HttpRequest httpRequest = builder.build();
            if (sessionId != null && !sessionId.isBlank()) {
                // Copies the built request with every header kept and adds Mcp-Session-Id last.
                // Custom headers can never set it because it is reserved. A null or blank id sends
                // no header.
                httpRequest = HttpRequest.newBuilder(httpRequest, (k, v) -> true)
                        .header("Mcp-Session-Id", sessionId)
                        .build();
            }

            HttpResponse<String> response = CLIENT.send(httpRequest,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return parseResponse(payload, response, method);
        } catch (Exception e) {
            LOGGER.warn("MCP upstream call failed: server={} method={}: {}",
                    upstream.id(), method, e.getMessage());
            return upstreamError(payload.get("id"), "Upstream call failed: " + e.getMessage());
        }
    }

    /**
     * Handshakes with the upstream by sending {@code initialize}.
     * Returns the upstream's {@code Mcp-Session-Id} header (if present)
     * alongside the initialize response, so callers can reuse the same
     * upstream session for subsequent calls.
     *
     * <p>Always returns a well-formed {@link UpstreamInitializeResult};
     * if the request throws, {@code responseBody} carries a synthesized
     * {@code -32000} error and {@code sessionId} is {@code null}.
     */
    public static UpstreamInitializeResult initialize(Gateway.Server upstream,
            JsonNode clientCapabilities, String clientProtocolVersion) {
        return initialize(upstream, clientCapabilities, clientProtocolVersion, null);
    }

    /**
     * {@link #initialize(Gateway.Server, JsonNode, String)} with an
     * optional bearer override — same override vs static fallback
     * semantics as {@link #call(Gateway.Server, String, String, JsonNode, String)}.
     */
    public static UpstreamInitializeResult initialize(Gateway.Server upstream,
            JsonNode clientCapabilities, String clientProtocolVersion, String bearerOverride) {
        ObjectNode params = JSON.createObjectNode();
        // A null client version falls back to JsonRpc.MCP_PROTOCOL_VERSION.
        params.put("protocolVersion", clientProtocolVersion != null
                ? clientProtocolVersion : JsonRpc.MCP_PROTOCOL_VERSION);
        if (clientCapabilities != null) {
            params.set("capabilities", clientCapabilities);
        } else {
            // The capabilities field is always present, as an empty object when the client gave
            // none.
            params.set("capabilities", JSON.createObjectNode());
        }
        ObjectNode clientInfo = params.putObject("clientInfo");
        clientInfo.put("name", "MCP Gateway");
        clientInfo.put("version", "1.0.0");

        ObjectNode payload = buildRequest("initialize", params);
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(upstream.upstreamUrl()))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json, text/event-stream")
                    .header("Authorization", "Bearer " + effectiveToken(upstream, bearerOverride))
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8));
            applyCustomHeaders(builder, upstream);
            HttpRequest httpRequest = builder.build();
            // initialize never sends Mcp-Session-Id, so each handshake asks the upstream for a
            // fresh session.
            HttpResponse<String> response = CLIENT.send(httpRequest,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Read before the body is parsed, so the session id is returned even when the body
            // becomes a synthesized error, such as on HTTP 4xx/5xx.
            String sessionId = response.headers().firstValue("Mcp-Session-Id").orElse(null);
            JsonNode body = parseResponse(payload, response, "initialize");
            return new UpstreamInitializeResult(sessionId, body);
        } catch (Exception e) {
            LOGGER.warn("MCP upstream initialize failed: server={}: {}", upstream.id(), e.getMessage());
            return new UpstreamInitializeResult(null,
                    upstreamError(payload.get("id"), "Upstream initialize failed: " + e.getMessage()));
        }
    }

    /**
     * The Bearer token to put on the wire for an upstream call. A non-blank
     * bearer override wins; otherwise the statically-configured
     * {@code upstream.token()} is used, or an empty string if there is none.
     */
    private static String effectiveToken(Gateway.Server upstream, String bearerOverride) {
        if (bearerOverride != null && !bearerOverride.isBlank()) {
            return bearerOverride;
        }
        // With no override and no static token, the header goes out as "Bearer " with an empty
        // value.
        return upstream.token() == null ? "" : upstream.token();
    }

    /**
     * Headers the transport sets itself; custom headers with these names
     * (case-insensitive) are ignored.
     */
    private static final Set<String> RESERVED_HEADERS =
            Set.of("authorization", "content-type", "accept", "mcp-session-id");

    /**
     * Applies per-upstream custom headers onto the upstream request.
     *
     * <p>A custom header matching one of {@link #RESERVED_HEADERS} is
     * dropped with a warning so it cannot clobber the transport headers.
     * Names the {@link HttpRequest.Builder} rejects with an
     * {@link IllegalArgumentException} are skipped with a warning.
     */
    private static void applyCustomHeaders(HttpRequest.Builder builder, Gateway.Server upstream) {
        Map<String, String> headers = upstream.customHeaders();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String name = e.getKey();
            // Null or blank names are skipped without a warning.
            if (name == null || name.isBlank()) continue;
            // Locale.ROOT keeps the reserved-name check independent of the default locale.
            if (RESERVED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                LOGGER.warn("Ignoring reserved custom header '{}' on upstream server={}",
                        name, upstream.id());
                continue;
            }
            try {
                // A null value is sent as an empty header value.
                builder.header(name, e.getValue() == null ? "" : e.getValue());
            } catch (IllegalArgumentException iae) {
                LOGGER.warn("Skipping disallowed custom header '{}' on upstream server={}: {}",
                        name, upstream.id(), iae.getMessage());
            }
        }
    }

    /** Result pair for {@link #initialize}: the upstream session id plus the handshake response. */
    public record UpstreamInitializeResult(String sessionId, JsonNode responseBody) {}

    private static ObjectNode buildRequest(String method, JsonNode params) {
        ObjectNode req = JSON.createObjectNode();
        req.put("jsonrpc", "2.0");
        // The counter keeps ids ordered within this process and the UUID keeps them unique across
        // processes, for example "gw-1-<uuid>".
        req.put("id", "gw-" + INTERNAL_ID.getAndIncrement() + "-" + UUID.randomUUID());
        req.put("method", method);
        if (params != null) req.set("params", params);
        return req;
    }

    private static JsonNode parseResponse(ObjectNode request, HttpResponse<String> response, String method) {
        int status = response.statusCode();
        // Lowercased so a header like "Text/Event-Stream; charset=utf-8" still selects the SSE
        // path. A missing header falls through to plain JSON parsing.
        String contentType = response.headers().firstValue("Content-Type").orElse("").toLowerCase();
        String body = response.body() == null ? "" : response.body();

        // Any status of 400 or above discards the upstream body, logging at most 256 characters of
        // it, and replaces it with a generic error.
        if (status >= 400) {
            LOGGER.warn("Upstream returned {} for method {}: {}", status, method, truncate(body));
            return upstreamError(request.get("id"), "Upstream HTTP " + status);
        }

        if (contentType.contains("text/event-stream")) {
            return aggregateSse(request.get("id"), body, method);
        }

        try {
            JsonNode parsed = JSON.readTree(body);
            if (parsed == null || parsed.isMissingNode()) {
                LOGGER.warn("Upstream returned an empty body for method {}", method);
                return upstreamError(request.get("id"), "Empty upstream response");
            }
            return parsed;
        } catch (Exception e) {
            LOGGER.warn("Failed to parse upstream JSON for method {}: {}", method, e.getMessage());
            return upstreamError(request.get("id"), "Malformed upstream JSON");
        }
    }

    /**
     * Parses a Server-Sent Events stream and returns the last JSON-RPC
     * response whose id matches the original request. Non-matching events
     * (upstream notifications, server-initiated requests) are ignored.
     */
    private static JsonNode aggregateSse(JsonNode requestId, String body, String method) {
        String requestIdStr = requestId == null ? null : requestId.asText();
        JsonNode finalResponse = null;
        // Events are split on blank lines. Each data: line must hold one complete JSON value;
        // lines that fail to parse are logged at debug and skipped.
        for (String event : body.split("\n\n")) {
            for (String line : event.split("\n")) {
                if (!line.startsWith("data:")) continue;
                // Drops the five-character "data:" prefix and the optional space after it.
                String data = line.substring(5).trim();
                if (data.isEmpty() || "[DONE]".equals(data)) continue;
                try {
                    JsonNode node = JSON.readTree(data);
                    JsonNode idNode = node.get("id");
                    // Ids are compared as text. The request id is always a string such as
                    // "gw-3-<uuid>", so only an event echoing that string matches.
                    boolean isResponseToUs = idNode != null && !idNode.isNull()
                            && requestIdStr != null && requestIdStr.equals(idNode.asText());
                    if (isResponseToUs) {
                        // Later matches overwrite earlier ones, so the last matching event in the
                        // stream wins.
                        finalResponse = node;
                    }
                } catch (Exception e) {
                    LOGGER.debug("Failed to parse SSE event for method {}: {}", method, e.getMessage());
                }
            }
        }
        if (finalResponse == null) {
            LOGGER.warn("Upstream SSE for {} ended without a matching response", method);
            return upstreamError(requestId, "Upstream SSE ended without response");
        }
        return finalResponse;
    }

    private static JsonNode upstreamError(JsonNode id, String message) {
        ObjectNode node = JSON.createObjectNode();
        node.put("jsonrpc", "2.0");
        // A missing or JSON-null id becomes an explicit "id": null.
        if (id != null && !id.isNull()) node.set("id", id); else node.putNull("id");
        ObjectNode err = node.putObject("error");
        // -32000 lies in the JSON-RPC implementation-defined server-error range.
        err.put("code", -32000);
        err.put("message", message);
        return node;
    }

    private static String truncate(String s) {
        // For example, a 300-character body logs its first 256 characters plus "…".
        return s.length() > 256 ? s.substring(0, 256) + "…" : s;
    }

    private static HttpClient buildHttpClient() {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }
}
