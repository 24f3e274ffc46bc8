/*
 * Netty inbound handler that answers JSON-RPC requests sent to MCP paths and passes every other
 * message down the pipeline unchanged. channelRead picks out matching full HTTP requests, and
 * handleMcpRequest parses, validates and routes each one to a static method of McpMethodHandlers.
 * Results and errors go through writeSuccess or writeError into writeJson, which builds the HTTP
 * response. The pending audit event stored on the channel is shared with the handlers and
 * annotated here with licence denials and tool-call routing. Error replies go out with HTTP 200
 * and a JSON-RPC error object, while notifications get an empty 202.
 */
package com.zoho.log360.casb.crps.proxy.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.log360.casb.crps.proxy.mcp.McpPaths;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditAttrs;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;
import com.zoho.log360.casb.crps.proxy.mcp.auth.Gateway;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayRegistry;
import com.zoho.log360.casb.crps.proxy.mcp.auth.RegisteredEditionState;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McpJsonRpcDispatcher extends ChannelDuplexHandler {

    private static final Logger log = LoggerFactory.getLogger(McpJsonRpcDispatcher.class);
    /**
     * One mapper is shared by every channel, both to parse request bodies and to build response
     * nodes.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only aggregated FullHttpRequest objects on an MCP path are handled here; anything else,
        // including partial HTTP messages, goes to the next handler.
        if (msg instanceof FullHttpRequest req && McpPaths.isMcpPath(req.uri())) {
            try {
                handleMcpRequest(ctx, req);
            } finally {
                // The request stops here and is never forwarded, so this handler must release it;
                // the body has already been copied into a String and parsed, so releasing after
                // handling is safe.
                ReferenceCountUtil.release(req);
            }
            return;
        }
        super.channelRead(ctx, msg);
    }

    private void handleMcpRequest(ChannelHandlerContext ctx, FullHttpRequest req) {
        JsonNode body;
        try {
            body = parseBody(req);
        } catch (Exception e) {
            // The id is unknown when the body cannot be parsed, so the error echoes "id": null.
            writeError(ctx, null, -32700, "Invalid JSON body: " + e.getMessage(), null);
            return;
        }

        // body is null when the content is empty. A body such as a JSON array has no "method"
        // field and gets -32600, with a null id because the array has no "id" field.
        if (body == null || !body.has("method")) {
            writeError(ctx, idOf(body), -32600, "Missing or invalid 'method'", null);
            return;
        }

        // asText turns non-text values into text, so "method": 5 becomes "5" and ends in the
        // -32601 default branch.
        String method = body.path("method").asText();
        JsonNode id = body.get("id");
        JsonNode params = body.get("params");
        String inboundSessionId = req.headers().get("Mcp-Session-Id");

        // Messages without an id are JSON-RPC notifications and get no JSON response body.
        if (id == null || id.isNull()) {
            handleNotification(ctx, method, params, inboundSessionId);
            return;
        }

        // The audit event may be absent, and handlers receive it as null in that case.
        McpAuditEvent audit = ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).get();

        // The edition check runs only for requests with an id, because notifications have already
        // returned above without being checked.
        if (!RegisteredEditionState.isRegisteredEdition()) {
            if (audit != null) {
                audit.setOutcome(McpAuditEvent.Outcome.DENIED);
                // The audit record stores a message key, while the client receives the readable
                // NOT_LICENSED_MESSAGE text.
                audit.setStatusMessage(NOT_LICENSED_AUDIT_KEY);
            }
            log.warn("MCP request '{}' denied: not a registered edition", method);
            writeError(ctx, id, -32006, NOT_LICENSED_MESSAGE, null);
            return;
        }

        try {
            JsonNode result;
            switch (method) {
                case "initialize"              -> result = McpMethodHandlers.initialize(params, ctx);
                case "ping"                    -> result = McpMethodHandlers.ping();
                case "tools/list"              -> result = McpMethodHandlers.toolsList(inboundSessionId, audit);
                // Routing is recorded before the call so that the audit event names the target
                // server even when toolsCall throws.
                case "tools/call"              -> { recordToolCallRouting(ctx, params); result = McpMethodHandlers.toolsCall(params, inboundSessionId, audit); }
                case "resources/list"          -> result = McpMethodHandlers.resourcesList(audit);
                case "resources/templates/list" -> result = McpMethodHandlers.resourcesTemplatesList(params, inboundSessionId, audit);
                case "resources/read"          -> result = McpMethodHandlers.resourcesRead(params, inboundSessionId, audit);
                case "resources/subscribe"     -> result = McpMethodHandlers.resourcesSubscribe(params, inboundSessionId, audit);
                case "resources/unsubscribe"   -> result = McpMethodHandlers.resourcesUnsubscribe(params, inboundSessionId, audit);
                case "prompts/list"            -> result = McpMethodHandlers.promptsList(audit);
                case "prompts/get"             -> result = McpMethodHandlers.promptsGet(params, inboundSessionId, audit);
                case "completion/complete"     -> result = McpMethodHandlers.completionComplete(params, inboundSessionId, audit);
                case "logging/setLevel"        -> result = McpMethodHandlers.loggingSetLevel(params, audit);
                // This branch returns early so that writeSuccess is skipped for unknown methods.
                default -> {
                    writeError(ctx, id, -32601, "Method not supported by gateway: " + method, null);
                    return;
                }
            }
            writeSuccess(ctx, id, result, sessionHeaderFor(method, inboundSessionId, result));
        } catch (McpDispatchException e) {
            // Handlers report protocol errors through McpDispatchException, whose code and
            // optional data are passed to the client unchanged.
            writeError(ctx, id, e.code(), e.getMessage(), e.data());
        } catch (Exception e) {
            log.warn("Dispatcher failure for method {}: {}", method, e.getMessage(), e);
            // Any other failure is logged with its stack trace, and the client sees only a generic
            // -32603 message.
            writeError(ctx, id, -32603, "Internal dispatcher error", null);
        }
    }

    private static final String NOT_LICENSED_MESSAGE = "MCP gateway is not licensed (not a registered edition).";
    private static final String NOT_LICENSED_AUDIT_KEY = "secureai.accessprotection.common.not_registered_edition";

    /**
     * Handler failures are logged at debug level and swallowed, so the client always receives an
     * empty 202 Accepted whatever the handler did.
     */
    private void handleNotification(ChannelHandlerContext ctx, String method, JsonNode params, String sessionId) {
        try {
            McpMethodHandlers.notification(method, params, sessionId);
        } catch (Exception e) {
            log.debug("Notification handler failed for {}: {}", method, e.getMessage());
        }

        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                HttpResponseStatus.ACCEPTED,
                Unpooled.EMPTY_BUFFER);
        response.headers()
                .set(HttpHeaderNames.CONTENT_LENGTH, 0)
                .set(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.NO_STORE);
        ctx.writeAndFlush(response);
    }

    /**
     * Fills the pending audit event with the target server id, upstream URL and tool type for a
     * tools/call. It does nothing when the name is missing, there is no audit event, or McpNames
     * cannot parse the name.
     */
    private void recordToolCallRouting(ChannelHandlerContext ctx, JsonNode params) {
        if (params == null || !params.hasNonNull("name")) return;
        McpAuditEvent event = ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).get();
        if (event == null) return;

        String fullName = params.get("name").asText();
        Optional<McpNames.Parsed> parsed = McpNames.parse(fullName);
        if (parsed.isEmpty()) return;

        String serverId = parsed.get().serverId();
        String localName = parsed.get().localName();
        event.setTargetMcpServerId(serverId);

        // An unknown gateway slug yields a null gateway, which is still passed to
        // serverByPrefixIn.
        Gateway gw = McpGatewayRegistry.forSlug(event.getGatewaySlug()).orElse(null);
        McpGatewayRegistry.serverByPrefixIn(gw, serverId).ifPresent(srv -> {
            event.setUpstreamUrl(srv.upstreamUrl());
            if (srv.tools() != null) {
                for (Gateway.Tool t : srv.tools()) {
                    if (t == null) continue;
                    // A tool matches on either the full prefixed name or the local part, and the
                    // first match in list order sets the type.
                    if (fullName.equals(t.name()) || localName.equals(t.name())) {
                        event.setToolType(t.type());
                        // This return leaves the lambda and stops the search after the first
                        // matching tool.
                        return;
                    }
                }
            }
        });
    }

    /**
     * Returns null for a missing or empty body so the caller can report -32600 instead of a parse
     * error.
     */
    private JsonNode parseBody(FullHttpRequest req) throws Exception {
        ByteBuf content = req.content();
        if (content == null || content.readableBytes() == 0) return null;
        return JSON.readTree(content.toString(StandardCharsets.UTF_8));
    }

    private JsonNode idOf(JsonNode body) {
        return body == null ? null : body.get("id");
    }

    /**
     * Only initialize can hand out a new session id, through the internal "_gw_session_id" field.
     * For example, an initialize result holding "_gw_session_id":"abc" yields header "abc", while
     * a ping sent with inbound header "s1" echoes "s1".
     */
    private String sessionHeaderFor(String method, String inboundSessionId, JsonNode result) {
        if ("initialize".equals(method) && result != null && result.has("_gw_session_id")) {
            return result.get("_gw_session_id").asText();
        }
        return inboundSessionId;
    }

    private void writeSuccess(ChannelHandlerContext ctx, JsonNode id, JsonNode result, String sessionHeader) {
        ObjectNode root = JSON.createObjectNode();
        root.put("jsonrpc", "2.0");
        copyId(root, id);
        // The gateway session id travels in the response header, not in the result body.
        if (result instanceof ObjectNode obj) obj.remove("_gw_session_id");
        // A null result is sent as "result": null, so the response still has the result member.
        root.set("result", result == null ? JSON.nullNode() : result);
        writeJson(ctx, HttpResponseStatus.OK, root, sessionHeader);
    }

    /**
     * Error responses carry no Mcp-Session-Id header.
     */
    private void writeError(ChannelHandlerContext ctx, JsonNode id, int code, String message, JsonNode data) {
        ObjectNode root = JSON.createObjectNode();
        root.put("jsonrpc", "2.0");
        copyId(root, id);
        ObjectNode err = root.putObject("error");
        err.put("code", code);
        err.put("message", message);
        if (data != null) err.set("data", data);
        writeJson(ctx, HttpResponseStatus.OK, root, null);
    }

    /**
     * A missing id and an explicit JSON null both produce "id": null, and any other id is copied
     * through as-is, whether string or number.
     */
    private void copyId(ObjectNode target, JsonNode id) {
        if (id == null || id.isNull()) target.putNull("id");
        else target.set("id", id);
    }

    private void writeJson(ChannelHandlerContext ctx, HttpResponseStatus status, JsonNode body, String sessionHeader) {
        // Content-Length is taken from the encoded byte count, not the character count, so
        // multi-byte UTF-8 text is measured correctly.
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                status,
                Unpooled.wrappedBuffer(payload));
        response.headers()
                .set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON)
                .set(HttpHeaderNames.CONTENT_LENGTH, payload.length)
                .set(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.NO_STORE);
        // A null or blank session id leaves the header out instead of sending an empty value.
        if (sessionHeader != null && !sessionHeader.isBlank()) {
            response.headers().set("Mcp-Session-Id", sessionHeader);
        }
        ctx.writeAndFlush(response);
    }
}
