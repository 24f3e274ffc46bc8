package com.zoho.log360.casb.crps.proxy.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON-RPC error raised while dispatching an MCP call. {@link McpJsonRpcDispatcher} writes it
 * as the response's {@code error} object: {@code code}, {@code message} and, when set,
 * {@code data}.
 */
public class McpDispatchException extends RuntimeException {

    private final int code;
    private final transient JsonNode data;

    public McpDispatchException(int code, String message) {
        this(code, message, null);
    }

    public McpDispatchException(int code, String message, JsonNode data) {
        super(message);
        this.code = code;
        this.data = data;
    }

    public int code() {
        return code;
    }

    public JsonNode data() {
        return data;
    }
}
