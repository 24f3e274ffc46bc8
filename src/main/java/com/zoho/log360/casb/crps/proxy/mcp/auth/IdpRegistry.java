/*
 * Loads IdP configurations once, when the class is first initialized, from idp-registry.json under
 * the working directory, and serves them by IdP id through get. The file's "idps" object maps each
 * id to an entry whose text fields become an IdpConfig, with missing ones set to empty strings and
 * scopes trimmed. The resulting map is immutable, so lookups need no locking; a missing or
 * unparsable file makes class initialization fail instead of yielding an empty registry.
 */
package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-IdP OAuth/JWKS configuration loaded from
 * {@code <user.dir>/resources/properties/idp-registry.json}.
 *
 * The registry is keyed by IdP id. At runtime the proxy looks up the IdP for
 * a request's slug (via {@link Gateway#idp()}).
 */
public final class IdpRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdpRegistry.class);

    public record IdpConfig(
        String id,
        String name,
        String issuer,
        String jwksUri,
        String userinfoEndpoint,
        String audience,
        String introspectionEndpoint,
        List<String> scopes
    ) {}

    /**
     * Declared before IDPS because static initializers run in textual order and load reads this
     * mapper.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, IdpConfig> IDPS = load();

    private IdpRegistry() {}

    /**
     * The map built by Map.copyOf rejects null lookups, so id must be non-null; an unknown id
     * yields an empty Optional.
     */
    public static Optional<IdpConfig> get(String id) {
        return Optional.ofNullable(IDPS.get(id));
    }

    private static Map<String, IdpConfig> load() {
        final Path path = Path.of(System.getProperty("user.dir"),
            "resources", "properties", "idp-registry.json");
        try {
            LOGGER.info("Loading IDP registry from {} (cwd={}, exists={})",
                path, System.getProperty("user.dir"), Files.exists(path));
            JsonNode root = JSON.readTree(Files.readAllBytes(path));
            JsonNode idps = root.get("idps");
            HashMap<String, IdpConfig> map = new HashMap<>();
            // A missing or non-object "idps" node gives an empty registry rather than an error.
            if (idps != null && idps.isObject()) {
                Iterator<java.util.Map.Entry<String, JsonNode>> fields = idps.fields();
                while (fields.hasNext()) {
                    var e = fields.next();
                    String id = e.getKey();
                    JsonNode n = e.getValue();
                    map.put(id, new IdpConfig(
                        id,
                        n.path("name").asText(""),
                        n.path("issuer").asText(""),
                        n.path("jwksUri").asText(""),
                        n.path("userinfoEndpoint").asText(""),
                        n.path("audience").asText(""),
                        n.path("introspectionEndpoint").asText(""),
                        scopes(n)
                    ));
                }
            }
            LOGGER.info("Loaded {} IDP(s) from {}", map.size(), path);
            return Map.copyOf(map);
        } catch (Exception e) {
            LOGGER.error("Failed to load IDP registry from {}", path, e);
            // Thrown during static initialization, this surfaces as ExceptionInInitializerError on
            // the first use of the class.
            throw new IllegalStateException("Failed to load IDP registry from " + path + ": " + e, e);
        }
    }

    private static List<String> scopes(JsonNode idpNode) {
        JsonNode scopesNode = idpNode.path("scopes");
        if (!scopesNode.isArray()) return List.of();
        ArrayList<String> list = new ArrayList<>();
        for (JsonNode s : scopesNode) {
            // For ["openid", "  ", " mcp "] the result is ["openid", "mcp"]; a scopes value that
            // is not an array gives an empty list.
            String v = s.asText("").trim();
            if (!v.isEmpty()) list.add(v);
        }
        return List.copyOf(list);
    }
}
