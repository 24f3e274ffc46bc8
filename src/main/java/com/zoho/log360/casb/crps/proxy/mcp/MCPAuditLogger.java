/*
 * Records one audit event per HTTP request-response cycle of MCP traffic as a Netty duplex
 * handler. On the inbound side, startEvent builds an McpAuditEvent from the request headers and
 * the gateway and session registries, and parks it in the channel's PENDING_AUDIT attribute.
 * Request body chunks are copied into a capped buffer and parsed on the last chunk for the
 * JSON-RPC method, id and tool-call details. On the outbound side, the response status is mapped
 * to an outcome and response chunks fill a second capped buffer. The last response chunk takes the
 * event off the channel, completes it, writes it to AuditLog and queues it with geo data, while
 * every message is passed on unchanged.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.log360.casb.crps.audit.AuditLog;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps;
import com.zoho.log360.casb.crps.entities.GeoLocation;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditAttrs;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditLogQueue;
import com.zoho.log360.casb.crps.proxy.mcp.auth.Gateway;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayRegistry;
import com.zoho.log360.casb.crps.proxy.mcp.server.McpServerSession;
import com.zoho.log360.casb.crps.proxy.mcp.server.McpSessionRegistry;
import com.zoho.log360.casb.crps.proxy.mcp.server.McpUpstreamBinding;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCPAuditLogger extends ChannelDuplexHandler {
    /**
     * Named logger used by the failure paths: audit-write errors, enqueue warnings and geo-lookup
     * debug messages.
     */
    private static final Logger REQUESTS = LoggerFactory.getLogger("MCP_REQUESTS");
    /**
     * One shared mapper parses captured bodies and builds the header and fallback JSON objects.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Matched against the lower-cased header name, so "Authorization" and "COOKIE" both hit; the
     * values of these headers are masked before headers are stored.
     */
    private static final Set<String> SENSITIVE_HEADERS = Set.of(
            "authorization", "proxy-authorization", "cookie", "set-cookie");
    /**
     * Read once when the class loads, so later property changes do not move the cap; bytes past
     * the cap are counted but not kept.
     */
    private static final int MAX_REQUEST_BODY_BYTES = SecureAIControllerProps.props().auditMaxRequestBodyBytes();
    /**
     * Same rule as the request cap, applied to response chunks by appendResponseBody.
     */
    private static final int MAX_RESPONSE_BODY_BYTES = SecureAIControllerProps.props().auditMaxResponseBodyBytes();
    // Resource-bundle keys stored as the status message of successful events.
    private static final String SUCCESS_TOOL_CALL_MSG_KEY =
            "secureai.report.gateway.activity.msg.success";
    private static final String SUCCESS_GENERIC_MSG_KEY =
            "secureai.report.gateway.activity.msg.success_generic";

    // Shared by all handler instances; used to prime the per-session geo location.
    private static volatile GeoLocator geoLocator;
    /**
     * Until this is called, primeSessionGeo returns without looking anything up.
     */
    public static void geoLocator(GeoLocator gl) { geoLocator = gl; }

    // Body capture buffers, reset at the start of each request-response cycle.
    private final ByteArrayOutputStream reqBodyBuf = new ByteArrayOutputStream();
    /**
     * Set as soon as any request byte is dropped for exceeding the cap.
     */
    private boolean reqBodyTruncated;
    /**
     * Total request body length as received, including bytes beyond the cap, so it can exceed the
     * buffered size.
     */
    private int reqBodyOriginalBytes;

    private final ByteArrayOutputStream respBodyBuf = new ByteArrayOutputStream();
    private boolean respBodyTruncated;
    private int respBodyOriginalBytes;

    // ── Request side ──────────────────────────────────────────────────────────

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // No else between the checks: a message that is both a request and content (a full
        // request) starts the event, then has its body captured and finalized in the same call.
        if (msg instanceof HttpRequest req) {
            startEvent(ctx, req);
        }
        if (msg instanceof HttpContent content) {
            appendRequestBody(content.content());
            if (msg instanceof LastHttpContent) {
                finalizeRequestSide(ctx);
            }
        }
        // Always forwarded; capture only reads the content.
        super.channelRead(ctx, msg);
    }

    private void startEvent(ChannelHandlerContext ctx, HttpRequest req) {
        McpAuditEvent event = new McpAuditEvent();
        event.setClientIp(remoteIp(ctx));
        event.setGatewayHost(req.headers().get("Host"));
        if (event.getGatewayHost() == null) {
            event.setGatewayHost(req.headers().get(":authority")); // HTTP/2 pseudo-header
        }
        event.setUserAgent(req.headers().get("User-Agent"));
        event.setHttpMethod(req.method().name());
        event.setHttpPath(req.uri());
        // Headers are stored as one JSON object string, with sensitive values masked by
        // collectHeaders.
        event.setHeaders(collectHeaders(req.headers()).toString());

        // The gateway name is filled only when the registry knows the slug taken from the URI.
        McpPaths.slugFrom(req.uri()).ifPresent(slug -> {
            event.setGatewaySlug(slug);
            McpGatewayRegistry.forSlug(slug)
                    .ifPresent(gw -> event.setGatewayName(gw.name()));
        });

        // Client name and version are copied only when the registry returns a session for this
        // header value.
        String sessionId = req.headers().get("Mcp-Session-Id");
        event.setSessionId(sessionId);
        McpSessionRegistry.get(sessionId)
                .ifPresent(session -> {
                    event.setMcpClient(session.clientName());
                    event.setMcpClientVersion(session.clientVersion());
                });

        // Reset body buffers for this new request-response cycle
        reqBodyBuf.reset(); reqBodyTruncated = false; reqBodyOriginalBytes = 0;
        respBodyBuf.reset(); respBodyTruncated = false; respBodyOriginalBytes = 0;

        // The event lives on the channel attribute, so the response path reaches the same object;
        // a new request replaces any event still pending from an unfinished cycle.
        ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).set(event);
    }

    /**
     * Copies up to the cap without moving the reader index, so downstream handlers still see the
     * whole chunk. Example: cap 1000, 900 bytes buffered, 300-byte chunk: remaining is 100, 100
     * bytes are copied, truncated is set, and the original count rises by 300.
     */
    private void appendRequestBody(ByteBuf buf) {
        int len = buf.readableBytes();
        if (len == 0) return;
        reqBodyOriginalBytes += len;
        int remaining = MAX_REQUEST_BODY_BYTES - reqBodyBuf.size();
        // Once the buffer is full, later chunks are only counted.
        if (remaining <= 0) { reqBodyTruncated = true; return; }
        int toCopy = Math.min(len, remaining);
        byte[] tmp = new byte[toCopy];
        buf.getBytes(buf.readerIndex(), tmp);
        reqBodyBuf.write(tmp, 0, toCopy);
        if (toCopy < len) reqBodyTruncated = true;
    }

    private void finalizeRequestSide(ChannelHandlerContext ctx) {
        McpAuditEvent event = ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).get();
        // Content with no pending event is ignored here.
        if (event == null) return;

        event.setRequestBodyBytes(reqBodyOriginalBytes);
        event.setRequestBodyTruncated(reqBodyTruncated);

        String body = reqBodyBuf.toString(StandardCharsets.UTF_8);
        // An empty body leaves mcpMethod unset, which later makes finalizeAndEnqueue drop the
        // event.
        if (body.isEmpty()) return;

        try {
            // A body cut at the cap usually fails to parse and lands in the raw fallback below; a
            // successful parse stores the compact re-serialized JSON.
            JsonNode root = JSON.readTree(body);
            event.setRequestBody(root.toString());

            JsonNode methodNode = root.get("method");
            if (methodNode != null) event.setMcpMethod(methodNode.asText());

            JsonNode idNode = root.get("id");
            // JSON null ids are skipped; a numeric id is stored as its text, e.g. 7 becomes "7".
            if (idNode != null && !idNode.isNull()) event.setJsonRpcId(idNode.asText());

            // Extract tool execution details if this is a tools/call
            if (methodNode != null && "tools/call".equals(methodNode.asText())) {
                JsonNode params = root.get("params");
                if (params != null) {
                    JsonNode nameNode = params.get("name");
                    if (nameNode != null) {
                        String fullName = nameNode.asText();
                        // Split at the first underscore: "files_read_dir" gives namespace "files"
                        // and tool "read_dir"; "search" (no underscore) or "_x" (underscore at
                        // index 0) keeps the whole text as the tool name with no namespace.
                        int sep = fullName.indexOf('_');
                        if (sep > 0) {
                            event.setToolNamespace(fullName.substring(0, sep));
                            event.setToolName(fullName.substring(sep + 1));
                        } else {
                            event.setToolName(fullName);
                        }
                    }
                    // Tool arguments carry the actual call parameters
                    JsonNode args = params.get("arguments");
                    if (args != null) event.setArguments(args.toString());
                }
            }
        } catch (Exception e) {
            // Non-JSON body — store raw string in requestBody
            ObjectNode fallback = JSON.createObjectNode();
            // The raw text is wrapped as {"raw": ...} so requestBody stays a JSON string;
            // mcpMethod stays unset, so such an event is dropped in finalizeAndEnqueue.
            fallback.put("raw", body);
            event.setRequestBody(fallback.toString());
        }
    }

    // ── Response side ─────────────────────────────────────────────────────────

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Same both-branch pattern as channelRead: a full response sets the status and then
        // finalizes in one call.
        if (msg instanceof HttpResponse resp) {
            captureResponseStatus(ctx, resp);
        }
        if (msg instanceof HttpContent content) {
            appendResponseBody(content.content());
            if (msg instanceof LastHttpContent) {
                finalizeAndEnqueue(ctx);
            }
        }
        // Forwarded after the event is finalized, whatever happened during auditing.
        super.write(ctx, msg, promise);
    }

    private void captureResponseStatus(ChannelHandlerContext ctx, HttpResponse resp) {
        McpAuditEvent event = ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).get();
        if (event == null) return;
        int status = resp.status().code();
        event.setResponseStatus(status);
        // Map HTTP status to a canonical outcome only when no more specific
        // outcome has been set already.
        if (event.getOutcome() == McpAuditEvent.Outcome.SUCCESS) {
            // Reached only while the outcome is still SUCCESS, so an outcome set earlier is kept;
            // 401/403 are tested before the general 4xx branch. Examples: 403 gives DENIED, 502
            // gives UPSTREAM_ERROR, 429 gives GATEWAY_ERROR, and 200 or 302 leave SUCCESS.
            if (status == 401 || status == 403) {
                event.setOutcome(McpAuditEvent.Outcome.DENIED);
            } else if (status >= 500) {
                event.setOutcome(McpAuditEvent.Outcome.UPSTREAM_ERROR);
            } else if (status >= 400) {
                // 4xx other than 401/403
                event.setOutcome(McpAuditEvent.Outcome.GATEWAY_ERROR);
            }
        }
    }

    /**
     * Same capped copy as appendRequestBody, using the response cap and counters.
     */
    private void appendResponseBody(ByteBuf buf) {
        int len = buf.readableBytes();
        if (len == 0) return;
        respBodyOriginalBytes += len;
        int remaining = MAX_RESPONSE_BODY_BYTES - respBodyBuf.size();
        if (remaining <= 0) { respBodyTruncated = true; return; }
        int toCopy = Math.min(len, remaining);
        byte[] tmp = new byte[toCopy];
        buf.getBytes(buf.readerIndex(), tmp);
        respBodyBuf.write(tmp, 0, toCopy);
        if (toCopy < len) respBodyTruncated = true;
    }

    private void finalizeAndEnqueue(ChannelHandlerContext ctx) {
        // getAndSet(null) takes the event off the channel, so a second last chunk in the same
        // cycle finds nothing and no duplicate row is written.
        McpAuditEvent event = ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).getAndSet(null);
        if (event == null) return;

        // Only emit a row for events that carry an MCP method; transport-level
        // traffic without a method is dropped.
        String method = event.getMcpMethod();
        if (method == null || method.isBlank()) {
            return;
        }

        // Latency runs from the event's start time to the last response chunk; toMillis truncates,
        // e.g. 250,900,000 ns gives 250 ms.
        long elapsedNanos = System.nanoTime() - event.getRequestStartNanos();
        event.setLatencyMs(TimeUnit.NANOSECONDS.toMillis(elapsedNanos));

        event.setResponseBodyBytes(respBodyOriginalBytes);
        event.setResponseBodyTruncated(respBodyTruncated);

        String body = respBodyBuf.toString(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            try {
                JsonNode root = JSON.readTree(body);
                event.setResponseBody(root.toString());

                // When a raw result is already set, wrap it in a copy of the
                // response envelope in place of the original result.
                String rawResult = event.getRawResponseBody();
                // On success, rawResponseBody holds the full envelope with id and other fields
                // from the sent response, and only result taken from the earlier raw form.
                if (rawResult != null && !rawResult.isEmpty()
                        && root instanceof ObjectNode
                        && root.has("result")) {
                    try {
                        ObjectNode rawEnvelope = ((ObjectNode) root).deepCopy();
                        rawEnvelope.set("result", JSON.readTree(rawResult));
                        event.setRawResponseBody(rawEnvelope.toString());
                    } catch (Exception rawEnvEx) {
                        // Parse failure leaves the raw form unchanged.
                        rawEnvEx.printStackTrace();
                    }
                }

                // JSON-RPC may signal failure as HTTP 200 with an `error` object in
                // the body. Pull it out into jsonRpcResultCode / statusMessage.
                JsonNode error = root.get("error");
                // An error object in a 200 response does not change the outcome, but its message
                // here keeps the success key below from being applied. Example:
                // {"error":{"code":-32601,"message":"Method not found"}} stores result code
                // "-32601" and that message.
                if (error != null && error.isObject()) {
                    JsonNode code = error.get("code");
                    if (code != null) event.setJsonRpcResultCode(code.asText());
                    JsonNode msg = error.get("message");
                    if (msg != null && !msg.isNull()) event.setStatusMessage(msg.asText());
                }
            } catch (Exception e) {
                // Non-JSON or truncated response text is stored as {"raw": ...} and no error code
                // is read.
                ObjectNode fallback = JSON.createObjectNode();
                fallback.put("raw", body);
                event.setResponseBody(fallback.toString());
            }
        }

        // Successful outcomes without a status message get a resource-bundle key.
        if (event.getOutcome() == McpAuditEvent.Outcome.SUCCESS
                && (event.getStatusMessage() == null || event.getStatusMessage().isEmpty())) {
            // Example: a tools/call with no message gets SUCCESS_TOOL_CALL_MSG_KEY; any other
            // method, such as initialize, gets the generic key.
            event.setStatusMessage("tools/call".equals(event.getMcpMethod())
                    ? SUCCESS_TOOL_CALL_MSG_KEY
                    : SUCCESS_GENERIC_MSG_KEY);
        }

        // Runs after the response parse and before the event is written, so both the audit row and
        // the queued event carry the version when one is found.
        stampMcpServerVersion(event);

        // Emit the MCP activity audit row.
        try {
            AuditLog.mcp(event);
        } catch (Exception e) {
            // A failed audit write is logged with the event id and does not stop the enqueue
            // below.
            REQUESTS.error("Failed to audit MCP event {}", event.getEventId(), e);
        }

        // Enqueue for persistence with geo enrichment.
        enqueueWithGeo(event);
    }

    /**
     * Clears request content when {@code auditStoreRequestArgs} is off and response
     * content when {@code auditStoreResponseContent} is off, before the event is
     * enqueued.
     */
    private static void scrubDisabledContent(McpAuditEvent event) {
        // Props are read on each call, unlike the body caps, so toggling these settings applies to
        // the next event.
        SecureAIControllerProps props = SecureAIControllerProps.props();
        if (!props.auditStoreRequestArgs()) {
            event.setRequestBody(null);
            event.setArguments(null);
            event.setRawArguments(null);
        }
        if (!props.auditStoreResponseContent()) {
            event.setResponseBody(null);
            event.setRawResponseBody(null);
        }
    }

    /**
     * Stamps the upstream MCP server's self-reported {@code serverInfo.version}, taken
     * from the session's binding for the target server. No-op when the session,
     * the binding or its server info is missing.
     */
    private void stampMcpServerVersion(McpAuditEvent event) {
        // Needs both the target server prefix and the session id; the lookup chain is gateway by
        // slug, server by prefix within it, session by id, then that session's binding keyed by
        // the server id.
        String prefix = event.getTargetMcpServerId();
        String sessionId = event.getSessionId();
        if (prefix == null || sessionId == null) return;

        Gateway gw = McpGatewayRegistry
                .forSlug(event.getGatewaySlug())
                .orElse(null);
        McpGatewayRegistry
                .serverByPrefixIn(gw, prefix)
                .ifPresent(srv -> McpSessionRegistry
                        .get(sessionId)
                        .ifPresent(session -> {
                            McpUpstreamBinding binding = session.upstreamBindings().get(srv.id());
                            if (binding == null || binding.upstreamServerInfo() == null) return;
                            // path("version").asText(null) yields null when the version is absent
                            // or JSON null, which leaves the field unset.
                            String version = binding.upstreamServerInfo().path("version").asText(null);
                            if (version != null && !version.isEmpty()) {
                                event.setMcpServerVersion(version);
                            }
                        }));
    }

    private void enqueueWithGeo(McpAuditEvent event) {
        McpAuditLogQueue queue = McpAuditLogQueue.instance();
        // With no queue instance, nothing is enqueued and the geo is not read.
        if (queue == null) return;
        // Only reads the geo cached on the session by primeSessionGeo; no lookup happens here, and
        // an unprimed session or one whose lookup failed adds no location.
        GeoLocation geo = sessionGeo(event.getSessionId());
        if (geo != null) event.setGeoLocation(formatGeo(geo));
        safeEnqueue(queue, event);
    }

    private static GeoLocation sessionGeo(String sessionId) {
        // Null or empty ids return null without touching the registry.
        if (sessionId == null || sessionId.isEmpty()) return null;
        return McpSessionRegistry.get(sessionId).map(McpServerSession::geo).orElse(null);
    }

    /**
     * Resolves and caches the session's GeoLocation asynchronously, so the lookup
     * never blocks the caller. Later audit events in the session read the cached value.
     *
     * <p>If the lookup fails, the session keeps geo == null and its audit events
     * carry no location.</p>
     */
    public static void primeSessionGeo(McpServerSession session, String ip) {
        // The volatile field is read once into a local, so the check and the async task use the
        // same locator.
        GeoLocator gl = geoLocator;
        if (gl == null || session == null || ip == null || ip.isEmpty()) return;
        // Skips when a location is already cached; the task runs on CompletableFuture's default
        // async executor and the caller does not wait for it.
        if (session.geo() != null) return; // already primed
        CompletableFuture.runAsync(() -> {
            try {
                session.geo(gl.geoLocation(ip));
            } catch (Exception e) {
                REQUESTS.debug("Geo prime failed for {}: {}", ip, e.getMessage());
            }
        });
    }

    private static void safeEnqueue(McpAuditLogQueue queue, McpAuditEvent event) {
        try {
            // Drop content the audit settings don't allow storing before enqueueing.
            scrubDisabledContent(event);
            queue.enqueue(event);
        } catch (Exception e) {
            REQUESTS.warn("Failed to enqueue MCP audit event {}: {}", event.getEventId(), e.getMessage());
        }
    }

    /**
     * Examples: location "Paris" with code "FR" gives "Paris (FR)"; only "FR" gives "FR"; neither
     * gives null, so enqueueWithGeo leaves geoLocation unset.
     */
    private static String formatGeo(GeoLocation geo) {
        // "location (countryCode)"; if either field is missing, fall back to
        // whichever part is available.
        String cc = geo.countryCode();
        String loc = geo.location();
        boolean hasLoc = loc != null && !loc.isEmpty();
        boolean hasCc  = cc  != null && !cc.isEmpty();
        if (hasLoc && hasCc) return loc + " (" + cc + ")";
        if (hasLoc) return loc;
        if (hasCc)  return cc;
        return null;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private ObjectNode collectHeaders(HttpHeaders headers) {
        ObjectNode out = JSON.createObjectNode();
        // Names keep their original case as JSON keys, and a repeated header name keeps only its
        // last value because put overwrites; e.g. "Cookie: a=1" becomes "Cookie":
        // "***REDACTED***".
        for (Map.Entry<String, String> e : headers) {
            String name = e.getKey();
            String value = SENSITIVE_HEADERS.contains(name.toLowerCase()) ? "***REDACTED***" : e.getValue();
            out.put(name, value);
        }
        return out;
    }

    private static String remoteIp(ChannelHandlerContext ctx) {
        SocketAddress remote = ctx.channel().remoteAddress();
        if (remote instanceof InetSocketAddress isa) {
            // A resolved address gives the numeric IP text; an unresolved InetSocketAddress falls
            // back to its host string; other address types use toString, and no address gives
            // null.
            return isa.getAddress() != null ? isa.getAddress().getHostAddress() : isa.getHostString();
        }
        return remote != null ? remote.toString() : null;
    }
}
