/*
 * Holds one upstream's state: a fixed id and creation time plus a mutable session id,
 * capabilities, server info, initialized flag and last-used time. The mutable fields are volatile
 * so a write on one thread is seen by others. Each fluent setter returns this for chaining, but a
 * chain of setters is not atomic as a group.
 */
package com.zoho.log360.casb.crps.proxy.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

public class McpUpstreamBinding {
    private final String upstreamId;
    private final Instant createdAt;
    private volatile String upstreamSessionId;
    private volatile JsonNode upstreamCapabilities;
    private volatile JsonNode upstreamServerInfo;
    /**
     * This stays false until initialized(true) is called.
     */
    private volatile boolean initialized;
    private volatile Instant lastUsed;

    /**
     * lastUsed starts equal to createdAt, so an untouched binding reports its creation time as its
     * last use.
     */
    public McpUpstreamBinding(String upstreamId) {
        this.upstreamId = upstreamId;
        this.createdAt = Instant.now();
        this.lastUsed = createdAt;
    }

    public void touch() { this.lastUsed = Instant.now(); }

    public String upstreamId() { return upstreamId; }
    public Instant createdAt() { return createdAt; }

    public String upstreamSessionId() { return upstreamSessionId; }
    public JsonNode upstreamCapabilities() { return upstreamCapabilities; }
    public JsonNode upstreamServerInfo() { return upstreamServerInfo; }
    public boolean initialized() { return initialized; }
    public Instant lastUsed() { return lastUsed; }

    public McpUpstreamBinding upstreamSessionId(String upstreamSessionId) { this.upstreamSessionId = upstreamSessionId; return this; }
    public McpUpstreamBinding upstreamCapabilities(JsonNode upstreamCapabilities) { this.upstreamCapabilities = upstreamCapabilities; return this; }
    public McpUpstreamBinding upstreamServerInfo(JsonNode upstreamServerInfo) { this.upstreamServerInfo = upstreamServerInfo; return this; }
    public McpUpstreamBinding initialized(boolean initialized) { this.initialized = initialized; return this; }
    /**
     * Unlike touch, this setter stores whatever instant the caller passes.
     */
    public McpUpstreamBinding lastUsed(Instant lastUsed) { this.lastUsed = lastUsed; return this; }
}
