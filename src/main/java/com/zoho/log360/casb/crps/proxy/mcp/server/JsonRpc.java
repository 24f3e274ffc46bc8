package com.zoho.log360.casb.crps.proxy.mcp.server;

import java.util.Set;

/**
 * MCP protocol versions the gateway speaks, on both its client and its upstream side.
 */
final class JsonRpc {

    /** The version the gateway offers upstream and answers with when the client's is not supported. */
    static final String MCP_PROTOCOL_VERSION = "2025-03-26";

    /** Versions of the streamable HTTP transport the gateway accepts from a client as they are. */
    static final Set<String> SUPPORTED_PROTOCOL_VERSIONS = Set.of("2025-03-26", "2025-06-18");

    private JsonRpc() {
    }
}
