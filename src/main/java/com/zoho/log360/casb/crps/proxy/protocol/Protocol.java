/*
 * Maps a negotiated protocol name such as "http/1.1" or "h2" to a ProtocolHandler, using the MCP
 * handler set when RoleHandler reports the MCP role and the enum's own handlers otherwise. Each
 * handler is built once per cache key and then returned to every later caller, so one instance is
 * shared by all connections that use that protocol and role.
 */
package com.zoho.log360.casb.crps.proxy.protocol;

import com.zoho.log360.casb.crps.config.role.RoleHandler;
import com.zoho.log360.casb.crps.proxy.mcp.MCPHttp1ProtocolHandler;
import com.zoho.log360.casb.crps.proxy.mcp.MCPHttp2ProtocolHandler;
import com.zoho.log360.casb.crps.proxy.protocol.handlers.Http1ProtocolHandler;
import com.zoho.log360.casb.crps.proxy.protocol.handlers.Http2ProtocolHandler;
import com.zoho.log360.casb.crps.proxy.protocol.handlers.ProtocolHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public enum Protocol {
    HTTP_1_1("http/1.1", Http1ProtocolHandler::new),
    HTTP_2("h2", Http2ProtocolHandler::new);

    private final String protocol;
    private final Supplier<ProtocolHandler> protocolHandler;

    /**
     * Filled from the enum constants by the static block below, so each constant's name maps to
     * its own handler factory.
     */
    private static final Map<String, Supplier<ProtocolHandler>> PROTOCOL_LOOKUP = new HashMap<>();
    /**
     * Holds the same two protocol names as the enum, but with MCP factories; kept apart so the
     * role decides which factory set is used.
     */
    private static final Map<String, Supplier<ProtocolHandler>> MCP_PROTOCOL_LOOKUP = Map.of(
            "http/1.1", MCPHttp1ProtocolHandler::new,
            "h2", MCPHttp2ProtocolHandler::new);

    /**
     * Keyed by the lowercased protocol name, prefixed with "mcp:" for the MCP role; the value is
     * the single shared handler for that key.
     */
    private static final Map<String, ProtocolHandler> HANDLER_CACHE = new ConcurrentHashMap<>();

    static {
        for (Protocol type : values()) {
            PROTOCOL_LOOKUP.put(type.protocol, type.protocolHandler);
        }
    }

    Protocol(String protocol, Supplier<ProtocolHandler> protocolHandler) {
        this.protocol = protocol;
        this.protocolHandler = protocolHandler;
    }

    public static ProtocolHandler getProtocolHandler(String protocol) {
        // Lowercasing lets "H2" and "h2" share an entry; a null protocol throws
        // NullPointerException here.
        String key = protocol.toLowerCase();
        boolean mcp = RoleHandler.isMCPRole();
        // Keeps the two roles apart in the cache, e.g. "H2" under the MCP role becomes "mcp:h2"
        // and outside it "h2".
        String cacheKey = (mcp ? "mcp:" : "") + key;
        // If createHandler throws, nothing is stored, so an unsupported name throws again on every
        // call.
        return HANDLER_CACHE.computeIfAbsent(cacheKey, k -> createHandler(key, mcp));
    }

    private static ProtocolHandler createHandler(String protocolLower, boolean mcp) {
        Map<String, Supplier<ProtocolHandler>> lookup = mcp ? MCP_PROTOCOL_LOOKUP : PROTOCOL_LOOKUP;
        // An unknown name gives an IllegalArgumentException whose message says whether the MCP or
        // the standard lookup failed.
        return Optional.ofNullable(lookup.get(protocolLower))
                .map(Supplier::get)
                .orElseThrow(() -> new IllegalArgumentException(
                        (mcp ? "Unsupported MCP protocol: " : "Unsupported protocol: ") + protocolLower));
    }
}
