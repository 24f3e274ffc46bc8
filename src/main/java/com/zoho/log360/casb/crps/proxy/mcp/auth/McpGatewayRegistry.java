package com.zoho.log360.casb.crps.proxy.mcp.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory, atomically-swappable map of slug → {@link Gateway}. Pulled from the App
 * Server on a timer by {@link McpGatewayCatalogSync}.
 */
public final class McpGatewayRegistry {

	private static final Logger log = LoggerFactory.getLogger(McpGatewayRegistry.class);
	private static final AtomicReference<Map<String, Gateway>> BY_SLUG = new AtomicReference<>(Collections.emptyMap());

	private McpGatewayRegistry() {}

	public static void register(Gateway gateway) {
		if (gateway == null || gateway.slug() == null) return;
		// Copy-on-write: readers keep the map they already hold. updateAndGet may rerun the lambda
		// under contention, so it must stay side-effect free. An existing slug is overwritten.
		BY_SLUG.updateAndGet(prev -> {
			Map<String, Gateway> next = new HashMap<>(prev);
			next.put(gateway.slug(), gateway);
			return Map.copyOf(next);
		});
		log.info("Registered gateway slug='{}' (id={}) with {} server(s)",
				gateway.slug(), gateway.gatewayId(),
				gateway.servers() == null ? 0 : gateway.servers().size());
	}

	public static void replaceAll(List<Gateway> gateways) {
		if (gateways == null) {
			// A null list clears all routing, unlike register(), which ignores null.
			BY_SLUG.set(Collections.emptyMap());
			log.warn("McpGatewayRegistry replaced with empty snapshot (null input)");
			return;
		}
		Map<String, Gateway> next = new HashMap<>(gateways.size());
		for (Gateway gw : gateways) {
			// With duplicate slugs the later gateway in the list wins. Gateways without a slug are
			// dropped, which keeps null keys out of Map.copyOf.
			if (gw != null && gw.slug() != null) next.put(gw.slug(), gw);
		}
		BY_SLUG.set(Map.copyOf(next));
		log.info("McpGatewayRegistry snapshot replaced: {} gateways", next.size());
		for (Gateway gw : next.values()) {
			int servers = gw.servers() == null ? 0 : gw.servers().size();
			// A server with a null tool list counts as zero: servers with 3 and null tools log 3.
			int tools = gw.servers() == null ? 0 :
					gw.servers().stream().mapToInt(s -> s.tools() == null ? 0 : s.tools().size()).sum();
			int principals = gw.principals() == null ? 0 : gw.principals().size();
			// Surface gateways that won't admit anyone: allowAllPrincipals=false with an empty list.
			String principalNote = gw.allowAllPrincipals()
					? " (all principals allowed)"
					: (principals == 0 ? " (no principals allowed - access denied)" : "");
			log.info("  gateway slug='{}' idp='{}': {} server(s), {} tool(s) total, {} allowed principal(s){}",
					gw.slug(), gw.idp(), servers, tools, principals, principalNote);
		}
	}

	public static Optional<Gateway> forSlug(String slug) {
		if (slug == null) return Optional.empty();
		return Optional.ofNullable(BY_SLUG.get().get(slug));
	}

	public static Optional<IdpRegistry.IdpConfig> idpFor(String slug) {
		return forSlug(slug).flatMap(g -> IdpRegistry.get(g.idp()));
	}

	public static List<Gateway.Server> allServers() {
		// Reads one snapshot and returns a new list, so callers cannot change the registry through
		// it.
		return BY_SLUG.get().values().stream()
				.flatMap(g -> g.servers() == null ? Stream.<Gateway.Server>empty() : g.servers().stream())
				.collect(Collectors.toList());
	}

	public static Optional<Gateway.Server> serverById(String id) {
		if (id == null) return Optional.empty();
		// Snapshot iteration order is unspecified, so if two gateways share a server id, which one
		// is returned is not fixed.
		return BY_SLUG.get().values().stream()
				.flatMap(g -> g.servers() == null ? Stream.<Gateway.Server>empty() : g.servers().stream())
				.filter(s -> id.equals(s.id()))
				.findFirst();
	}

	public static Optional<Gateway.Server> serverByPrefix(String prefix) {
		if (prefix == null) return Optional.empty();
		Optional<Gateway.Server> byPrefix = BY_SLUG.get().values().stream()
				.flatMap(g -> g.servers() == null ? Stream.<Gateway.Server>empty() : g.servers().stream())
				.filter(s -> prefix.equals(s.prefix()))
				.findFirst();
		// A prefix match in any gateway beats an id match anywhere; only then is the same string
		// retried as an id across all gateways.
		return byPrefix.isPresent() ? byPrefix : serverById(prefix);
	}

	/**
	 * Servers of a gateway, or an empty list. Lets lookups run against a gateway the caller
	 * already holds without reading the shared {@link #BY_SLUG} map — see the per-gateway
	 * {@code *In} variants below.
	 */
	public static List<Gateway.Server> serversOf(Gateway gateway) {
		// Returns the gateway's own list, not a copy.
		return gateway == null || gateway.servers() == null
				? Collections.emptyList() : gateway.servers();
	}

	/**
	 * Resolve a prefix to a {@link Gateway.Server}, given an explicit {@link Gateway} rather than
	 * the shared registry. Mirrors {@link #serverByPrefix(String)}'s lookup order (prefix match
	 * first, then id fallback) but scoped to one gateway, so it cannot resolve a server belonging
	 * to a different gateway.
	 */
	public static Optional<Gateway.Server> serverByPrefixIn(Gateway gateway, String prefix) {
		if (gateway == null || prefix == null || gateway.servers() == null) return Optional.empty();
		// Remember the first id match as a fallback, but only return it once the whole list is
		// known to hold no prefix match: prefix first, id second, across all servers.
		Gateway.Server byId = null;
		for (Gateway.Server s : gateway.servers()) {
			if (s == null) continue;
			if (prefix.equals(s.prefix())) return Optional.of(s);
			if (byId == null && prefix.equals(s.id())) byId = s;
		}
		return Optional.ofNullable(byId);
	}

	/**
	 * Resolve a server id to a {@link Gateway.Server}, given an explicit {@link Gateway} rather
	 * than the shared registry. Gateway-scoped counterpart of {@link #serverById(String)}: looks
	 * only in the supplied gateway.
	 */
	public static Optional<Gateway.Server> serverByIdIn(Gateway gateway, String id) {
		if (gateway == null || id == null || gateway.servers() == null) return Optional.empty();
		// The first match in list order wins; null entries are skipped.
		for (Gateway.Server s : gateway.servers()) {
			if (s != null && id.equals(s.id())) return Optional.of(s);
		}
		return Optional.empty();
	}
}
