/*
 * Holds the state of one gateway MCP session: an id and creation time fixed at construction, the
 * client's handshake data, a last-used timestamp, an audit geo location and a map of upstream
 * bindings. Fields other than the id and creation time are volatile and exposed through fluent
 * getters and setters.
 */
package com.zoho.log360.casb.crps.proxy.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.log360.casb.crps.entities.GeoLocation;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gateway MCP session state. The {@code sessionId} is the session id the
 * gateway mints in its own response to the public {@code initialize}. The
 * gateway holds the client's capabilities and a map of per-upstream MCP
 * sessions, keyed by upstream server id.
 */
public class McpServerSession {
    private final String sessionId;
    private final Instant createdAt;
    /**
     * Keyed by upstream server id. The getter returns this map itself, so callers add bindings in
     * place; as a ConcurrentHashMap, computeIfAbsent on it runs atomically per key when requests
     * in one session race.
     */
    private final Map<String, McpUpstreamBinding> upstreamBindings = new ConcurrentHashMap<>();
    /**
     * Volatile makes each write visible to other threads' reads, but a read-then-write across two
     * calls is not atomic.
     */
    private volatile Instant lastUsed;
    private volatile JsonNode clientCapabilities;
    private volatile JsonNode clientInfo;
    private volatile String clientName;
    private volatile String clientVersion;
    private volatile String clientProtocolVersion;
    private volatile boolean initialized;
    /** Geo location for audit enrichment. Null until set. */
    private volatile GeoLocation geo;

    public McpServerSession(String sessionId) {
        this.sessionId = sessionId;
        this.createdAt = Instant.now();
        // Starting lastUsed at createdAt means it is never null, even before the first touch.
        this.lastUsed = createdAt;
    }

    public void touch() { this.lastUsed = Instant.now(); }

    public String sessionId() { return sessionId; }
    public Instant createdAt() { return createdAt; }
    public Map<String, McpUpstreamBinding> upstreamBindings() { return upstreamBindings; }
    public Instant lastUsed() { return lastUsed; }
    public JsonNode clientCapabilities() { return clientCapabilities; }
    public JsonNode clientInfo() { return clientInfo; }
    public String clientName() { return clientName; }
    public String clientVersion() { return clientVersion; }
    public String clientProtocolVersion() { return clientProtocolVersion; }
    public boolean initialized() { return initialized; }
    public GeoLocation geo() { return geo; }

    /**
     * Each setter returns this so updates can be chained; lastUsed(Instant) sets any given time,
     * while touch() always uses now.
     */
    public McpServerSession lastUsed(Instant lastUsed) { this.lastUsed = lastUsed; return this; }
    public McpServerSession clientCapabilities(JsonNode clientCapabilities) { this.clientCapabilities = clientCapabilities; return this; }
    public McpServerSession clientInfo(JsonNode clientInfo) { this.clientInfo = clientInfo; return this; }
    public McpServerSession clientName(String clientName) { this.clientName = clientName; return this; }
    public McpServerSession clientVersion(String clientVersion) { this.clientVersion = clientVersion; return this; }
    public McpServerSession clientProtocolVersion(String clientProtocolVersion) { this.clientProtocolVersion = clientProtocolVersion; return this; }
    public McpServerSession initialized(boolean initialized) { this.initialized = initialized; return this; }
    public McpServerSession geo(GeoLocation geo) { this.geo = geo; return this; }
}
