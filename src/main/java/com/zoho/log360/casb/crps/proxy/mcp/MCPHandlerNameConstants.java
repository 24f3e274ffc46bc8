/*
 * Fixed names under which MCP handlers are added to a Netty pipeline, so handlers can be found,
 * replaced or removed by name; MCPHttp1ProtocolHandler uses the detector, activator and
 * stream-detector names.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

public class MCPHandlerNameConstants {
    public static final String MCP_REQUEST_DETECTOR = "MCP_REQUEST_DETECTOR";
    public static final String MCP_PIPELINE_ACTIVATOR = "MCP_PIPELINE_ACTIVATOR";
    public static final String MCP_AUDIT_LOGGER = "MCP_AUDIT_LOGGER";
    public static final String MCP_AUTH_GATE = "MCP_AUTH_GATE";
    public static final String MCP_HTTP_OBJECT_AGGREGATOR = "MCP_HTTP_OBJECT_AGGREGATOR";
    public static final String MCP_JSON_RPC_DISPATCHER = "MCP_JSON_RPC_DISPATCHER";
    public static final String MCP_STREAM_DETECTOR = "MCP_STREAM_DETECTOR";
    public static final String MCP_STREAM_FORWARDER = "MCP_STREAM_FORWARDER";
}
