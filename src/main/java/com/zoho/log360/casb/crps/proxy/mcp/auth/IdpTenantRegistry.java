package com.zoho.log360.casb.crps.proxy.mcp.auth;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the per-IdP tenant allow-list.
 *
 * <p>Replaced wholesale via {@link #replaceAll(Map)}; read via
 * {@link #tenantsFor(String)}, which returns an empty set for an IDP with no
 * tenants configured.
 */
public final class IdpTenantRegistry {

    private static final Logger log = LoggerFactory.getLogger(IdpTenantRegistry.class);

    /** idpId → allowed tenant set. */
    private static final AtomicReference<Map<String, Set<String>>> TENANTS =
            new AtomicReference<>(Map.of());

    private IdpTenantRegistry() {}

    /**
     * Replace the registry with the given map. Atomic swap so concurrent
     * readers never see a partial update.
     */
    public static void replaceAll(Map<String, Set<String>> byIdp) {
        // Map.copyOf copies only the outer map and throws on null keys or values. The inner sets
        // are still the caller's instances.
        Map<String, Set<String>> next = byIdp == null ? Map.of() : Map.copyOf(byIdp);
        TENANTS.set(next);
        // Only per-IdP counts are logged, sorted for stable output, e.g. [a=2, b=1].
        log.info("IDP tenant allow-lists refreshed: {}",
                next.isEmpty() ? "none"
                        : next.entrySet().stream()
                                .map(e -> e.getKey() + "=" + e.getValue().size())
                                .sorted()
                                .toList());
    }

    /**
     * Tenants for the given IDP id. Returns an empty set when
     * the IDP has no tenants configured (or is unknown).
     */
    public static Set<String> tenantsFor(String idp) {
        // A null idp throws NullPointerException, because both Map.of() and Map.copyOf maps reject
        // get(null).
        Set<String> v = TENANTS.get().get(idp);
        return v == null ? Set.of() : v;
    }
}
