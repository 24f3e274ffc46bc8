package com.zoho.log360.casb.crps.proxy.mcp;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.util.AttributeKey;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class MCPContentTypeMatcher {
    public static final String SSE_CONTENT_TYPE = "text/event-stream";
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String MCP_SESSION_HEADER = "Mcp-Session-Id";

    /**
     * Channel-attribute flag marking the in-flight traffic as MCP.
     */
    public static final AttributeKey<Boolean> MCP_REQUEST_FLAG =
            AttributeKey.valueOf("MCP_REQUEST_FLAG");

    private MCPContentTypeMatcher() {
    }

    /**
     * SSE-only check: {@code true} when the response declares
     * {@code Content-Type: text/event-stream}. Chunked framing is ignored here.
     */
    public static boolean isSseResponse(HttpResponse response) {
        String contentType = response.headers().get(HttpHeaderNames.CONTENT_TYPE);
        // A case-insensitive substring match also accepts parameters, such as "text/event-stream;
        // charset=utf-8".
        return contentType != null
                && contentType.toLowerCase().contains(SSE_CONTENT_TYPE);
    }

    /**
     * Returns {@code true} when the response carries the chunked transfer-encoding header.
     */
    public static boolean isChunkedResponse(HttpResponse response) {
        String transferEncoding = response.headers().get(HttpHeaderNames.TRANSFER_ENCODING);
        return transferEncoding != null
                && transferEncoding.toLowerCase().contains(HttpHeaderValues.CHUNKED.toString());
    }

    /**
     * Streamable check: an SSE response always qualifies; for MCP-flagged traffic a
     * chunked response with a JSON content type qualifies as well.
     *
     * @param response    the upstream response.
     * @param mcpFlagged  whether the request was identified as MCP traffic.
     */
    public static boolean isStreamableResponse(HttpResponse response, boolean mcpFlagged) {
        if (isSseResponse(response)) {
            return true;
        }
        // A chunked JSON response qualifies only for MCP-flagged traffic. Without the flag it is
        // not streamable.
        if (mcpFlagged && isChunkedResponse(response)) {
            String ct = response.headers().get(HttpHeaderNames.CONTENT_TYPE);
            return ct != null && ct.toLowerCase().contains(JSON_CONTENT_TYPE);
        }
        return false;
    }

    /**
     * URI-based MCP request check, delegating to {@link McpPaths#isMcpTraffic(String)}.
     */
    public static boolean isMcpRequest(HttpRequest request) {
        return McpPaths.isMcpTraffic(request.uri());
    }

}
