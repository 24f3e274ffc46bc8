package com.zoho.log360.casb.crps.proxy.mcp.server;

import java.util.Optional;

/**
 * Helpers for the {@code {serverPrefix}_{name}} convention used by the gateway
 * MCP server for routing tools and prompts between the servers served by one
 * gateway. Resources use {@code _gw_*} marker fields on the JSON-RPC params
 * instead.
 */
public final class McpNames {

    /** Single token char between {@code serverPrefix} and {@code name}. */
    public static final char DELIMITER = '_';

    private McpNames() {}

    /** Build the namespaced tool/prompt name agents see: {@code {prefix}_{name}}. */
    public static String namespace(String serverId, String localName) {
        return serverId + DELIMITER + localName;
    }

    /**
     * Parse a namespaced name into {@code (serverId, localName)}, splitting at
     * the <em>first</em> delimiter. Returns empty if the input has no delimiter
     * or if either side is empty.
     *
     * <p>Round-trip: {@code namespace(parsed.serverId(), parsed.localName())
     * .equals(namespacedName)} always holds for inputs that parse successfully.
     */
    public static Optional<Parsed> parse(String namespacedName) {
        if (namespacedName == null) return Optional.empty();
        int idx = namespacedName.indexOf(DELIMITER);
        if (idx <= 0 || idx >= namespacedName.length() - 1) return Optional.empty();
        return Optional.of(new Parsed(namespacedName.substring(0, idx),
                                      namespacedName.substring(idx + 1)));
    }

    public record Parsed(String serverId, String localName) {}
}
