/*
 * Keeps gateway sessions in one process-wide concurrent map. create stores each session under a
 * generated id, get looks it up and remove deletes it. Each successful get refreshes the session's
 * last-used time through touch. A daemon scheduler, started when the class loads, drops entries
 * idle for more than 30 minutes. State lives only in this JVM.
 */
package com.zoho.log360.casb.crps.proxy.mcp.server;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory session registry for the MCP gateway.
 *
 * <p>Gateway sessions are stored in a single-node in-memory map with a
 * background sweeper that removes idle entries.
 */
public final class McpSessionRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(McpSessionRegistry.class);

    /** Idle TTL before a session is reaped. */
    private static final Duration IDLE_TIMEOUT = Duration.ofMinutes(30);

    /** How often the sweeper runs. */
    private static final Duration SWEEP_INTERVAL = Duration.ofMinutes(2);

    private static final ConcurrentHashMap<String, McpServerSession> SESSIONS = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService SWEEPER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mcp-session-sweeper");
        // The daemon flag stops the sweeper thread from keeping the JVM alive on its own.
        t.setDaemon(true);
        return t;
    });

    static {
        // Fixed delay means the first sweep runs 120 seconds after class load, then 120 seconds
        // after each sweep ends.
        SWEEPER.scheduleWithFixedDelay(McpSessionRegistry::sweep,
                SWEEP_INTERVAL.toSeconds(), SWEEP_INTERVAL.toSeconds(), TimeUnit.SECONDS);
    }

    private McpSessionRegistry() {}

    /** Creates a new gateway session with a generated ID. */
    public static McpServerSession create() {
        String id = "gw-" + UUID.randomUUID();
        McpServerSession session = new McpServerSession(id);
        SESSIONS.put(id, session);
        LOGGER.debug("Created MCP session {}", id);
        return session;
    }

    public static Optional<McpServerSession> get(String sessionId) {
        // Null or blank ids return empty before the lookup, since ConcurrentHashMap.get throws on
        // a null key.
        if (sessionId == null || sessionId.isBlank()) {
            return Optional.empty();
        }
        McpServerSession session = SESSIONS.get(sessionId);
        if (session != null) {
            // Only a hit refreshes lastUsed, and that refresh is what keeps an active session from
            // being swept.
            session.touch();
        }
        return Optional.ofNullable(session);
    }

    /**
     * Removes a session.
     * Safe to call on unknown IDs.
     */
    public static void remove(String sessionId) {
        if (sessionId == null) return;
        McpServerSession removed = SESSIONS.remove(sessionId);
        if (removed != null) {
            LOGGER.debug("Removed MCP session {}", sessionId);
        }
    }

    public static int size() { return SESSIONS.size(); }

    private static void sweep() {
        // The catch matters because an exception escaping a scheduleWithFixedDelay task cancels
        // all later runs, so reaping would stop for good.
        try {
            // For example, a sweep at 12:00 has a cutoff of 11:30, so a session last used at 11:29
            // is removed and one used at 11:31 stays.
            Instant cutoff = Instant.now().minus(IDLE_TIMEOUT);
            SESSIONS.entrySet().removeIf(e -> {
                if (e.getValue().lastUsed().isBefore(cutoff)) {
                    LOGGER.debug("Sweeping idle MCP session {}", e.getKey());
                    return true;
                }
                return false;
            });
        } catch (Exception e) {
            LOGGER.warn("MCP session sweep failed", e);
        }
    }
}
