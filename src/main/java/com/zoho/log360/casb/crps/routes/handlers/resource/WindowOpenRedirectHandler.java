/*
 * Answers with a 302 to the URL in the redirectUrl query parameter. If the Cookie header yields a
 * global cookie holding a session whose id equals zrpSessionId, the target host is checked against
 * that session's app blacklist. A match tags the session and redirects directly, while no match
 * proxifies the URL for that session and app. Without a cookie, a session id or a matching
 * session, the raw URL is used, and a missing or empty redirectUrl gets a 400.
 */
package com.zoho.log360.casb.crps.routes.handlers.resource;

import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;
import com.zoho.log360.casb.crps.modifiers.url.Proxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Handles redirect URL proxification and blacklist cache tagging per app.
 *
 * <p>If the domain of the redirect URL is blacklisted for the session's app, the session is
 * tagged via {@code addSessionToCache()}. Otherwise, the URL is proxified.</p>
 */
public class WindowOpenRedirectHandler implements RouteHandler {
    private final GlobalCookieSerializer globalCookieSerializer;

    public WindowOpenRedirectHandler(final GlobalCookieSerializer globalCookieSerializer) {
        this.globalCookieSerializer = globalCookieSerializer;
    }

    @Override
    public void handleRoute(final FullProxyRequest proxyRequest, final FullProxyResponse proxyResponse, final Map<String, String> pathParams) {
        final String redirectUrl = getQueryParam(proxyRequest.request().uri(), "redirectUrl");

        // The 400 carries no body or headers.
        if (redirectUrl == null || redirectUrl.isEmpty()) {
            proxyResponse.status(HttpResponseStatus.BAD_REQUEST);
            return;
        }

        final String sessionId = getQueryParam(proxyRequest.request().uri(), "zrpSessionId");

        final GlobalCookie globalCookie = globalCookieSerializer
                .deserialize(proxyRequest.header(HttpHeaderNames.COOKIE)).orElse(null);
        // These fallback redirects go to the raw URL without the no-store header that the final
        // response sets.
        if (globalCookie == null || sessionId == null) {
            proxyResponse.status(HttpResponseStatus.FOUND).header(HttpHeaderNames.LOCATION, redirectUrl);
            return;
        }

        // Picks the first session whose id, as a string, equals the query parameter.
        final UserSession userSession = globalCookie.sessions().stream()
                .filter(s -> sessionId.equals(s.sessionId().toString()))
                .findFirst().orElse(null);

        if (userSession == null) {
            proxyResponse.status(HttpResponseStatus.FOUND).header(HttpHeaderNames.LOCATION, redirectUrl);
            return;
        }

        final String appName = userSession.sessionIdentity().serviceProvider();
        final String domain = extractDomain(redirectUrl);

        final String location;
        // A null host, from a relative or unparsable URL, skips the blacklist check and goes to
        // proxification.
        if (domain != null && ManagedAppsCache.matchesBlacklist(appName, domain)) {
            userSession.addSessionToCache();
            location = redirectUrl;
        } else {
            final Proxifier proxifier = new Proxifier().sessionId(sessionId).application(appName);
            location = proxifier.proxify(redirectUrl, ProxifyType.URL);
        }

        proxyResponse
                .status(HttpResponseStatus.FOUND)
                .header(HttpHeaderNames.CACHE_CONTROL, "no-store")
                .header(HttpHeaderNames.LOCATION, location);
    }

    private static String getQueryParam(final String uri, final String paramName) {
        final int qIdx = uri.indexOf('?');
        if (qIdx < 0 ) {
            return null;
        }
        final String query = uri.substring(qIdx + 1);
        for (final String pair : query.split("&")) {
            final int eqIdx = pair.indexOf('=');
            if (eqIdx > 0 && pair.substring(0, eqIdx).equals(paramName)) {
                try {
                    return URLDecoder.decode(pair.substring(eqIdx + 1), StandardCharsets.UTF_8);
                } catch (final IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String extractDomain(final String url) {
        try {
            // URI.create throws on invalid syntax, which is caught as null, and getHost is null
            // for URLs without a host.
            return URI.create(url).getHost();
        } catch (final Exception e) {
            return null;
        }
    }
}
