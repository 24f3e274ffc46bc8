package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.zoho.log360.casb.crps.controller.mcp.AppServerControlEndpoint;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIController;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves (and caches) a per-user upstream token. Given the caller's identity + the upstream
 * server id, it asks the App Server (which holds the stored token) via
 * {@link SecureAIController#getUserToken}.
 *
 * <p>Cache is keyed by (server, issuer, subject) — a token issued to user A can never be
 * served to user B — and TTL-bounded ({@code userTokenCacheTtlSecs}, at least one second).
 * {@link #invalidate} drops an entry so the next call re-fetches. Failures resolve to
 * "no token" so a transient outage never takes the gateway down.
 */
public final class PerUserTokenResolver {
	private static final Logger LOGGER = LoggerFactory.getLogger(PerUserTokenResolver.class);

	private static final SecureAIController CONTROLLER = new SecureAIController();
	private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();
	private static final char SEP = '\0';

	private PerUserTokenResolver() {}

	/**
	 * Outcome of resolving a user's upstream credential.
	 *
	 * <ul>
	 *   <li>a <b>token present</b> ({@code token} non-null) — to be used as the upstream bearer.</li>
	 *   <li>a <b>login URL</b> ({@code token} null, {@code loginUrl} non-null) — the user has no
	 *       stored token and must open {@code loginUrl} to authorize the upstream.</li>
	 * </ul>
	 * Both null means "no credential and no login path" (e.g. the lookup failed).
	 *
	 * <p>{@code loginUrl} is the App Server's relative login path prefixed with the gateway's
	 * login-URL base, when one is configured.
	 */
	public record Resolution(String token, String loginUrl) {
		public boolean hasToken() { return token != null && !token.isBlank(); }
	}

	private record Entry(String token, Instant expiresAt) {
		/**
		 * An entry counts only before expiresAt, and a null token never counts as a hit.
		 */
		boolean valid() { return token != null && Instant.now().isBefore(expiresAt); }
	}

	/**
	 * Resolve the caller's upstream credential for {@code mcpServerId}: the cached token if still
	 * valid, else a fresh lookup against the App Server. The result is either a token or the
	 * login URL used to authorize the upstream when no token is stored. Both null on a blank
	 * {@code sub} or a failed lookup. {@code iss} is part of the cache key + lookup. Only an
	 * actual token is cached — a login-URL result is never cached.
	 */
	public static Resolution resolve(String mcpServerId, String sub, String iss) {
		if (sub == null || sub.isBlank()) {
			return new Resolution(null, null);
		}
		// NUL separators keep parts from running together: ("ab","c") and ("a","bc") give
		// different keys. A null iss and an empty iss share a key.
		String key = mcpServerId + "\0" + (iss == null ? "" : iss) + "\0" + sub;
		Entry hit = CACHE.get(key);
		if (hit != null && hit.valid()) {
			return new Resolution(hit.token(), null);
		}
		// Expired (or absent) → drop and re-fetch.
		CACHE.remove(key);
		SecureAIController.UserTokenResult result;
		try {
			// The instance token is read from SecureAIControllerProps on every call, not held
			// here.
			result = CONTROLLER.getUserToken(mcpServerId, sub, iss, SecureAIControllerProps.props().authToken());
		} catch (Exception e) {
			// Lookup failure: degrade to "no credential" rather than failing the call.
			LOGGER.warn("Per-user token lookup failed: server={} sub={}: {}", mcpServerId, sub, e.getMessage());
			return new Resolution(null, null);
		}
		if (result.token() != null && !result.token().isBlank()) {
			// A configured TTL of zero or below is clamped to 1 second, so a fetched token is
			// always cached at least briefly.
			long ttl = Math.max(1L, SecureAIControllerProps.props().userTokenCacheTtlSecs());
			CACHE.put(key, new Entry(result.token(), Instant.now().plus(Duration.ofSeconds(ttl))));
			return new Resolution(result.token(), null);
		}
		// No stored token → surface the login URL so the client can authorize the upstream.
		return new Resolution(null, absoluteLoginUrl(result.loginPath()));
	}

	/**
	 * Drop the cached credential for a caller so the next call re-fetches it. No-op when there
	 * was none.
	 */
	public static void invalidate(String mcpServerId, String sub, String iss) {
		if (sub == null) {
			return;
		}
		// Must build the key exactly as resolve() does, or the entry is never found.
		CACHE.remove(mcpServerId + "\0" + (iss == null ? "" : iss) + "\0" + sub);
	}

	/** Combine the gateway's login-URL base with the App Server's relative login path. */
	private static String absoluteLoginUrl(String loginPath) {
		if (loginPath == null || loginPath.isBlank()) {
			return null;
		}
		String base = AppServerControlEndpoint.loginBaseUrl();
		if (base == null || base.isBlank()) {
			// No base configured — return the path as-is rather than invent a host.
			return loginPath;
		}
		// Only a doubled slash is collapsed: base "a/" with path "/b" gives "a/b". Every other
		// pair is concatenated unchanged.
		if (base.endsWith("/") && loginPath.startsWith("/")) {
			return base.substring(0, base.length() - 1) + loginPath;
		}
		return base + loginPath;
	}
}
