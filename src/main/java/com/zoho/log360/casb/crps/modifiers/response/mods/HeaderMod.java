package com.zoho.log360.casb.crps.modifiers.response.mods;

import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;
import com.zoho.log360.casb.crps.modifiers.HeaderModifier;
import com.zoho.log360.casb.crps.modifiers.response.mods.header.HeaderModder;
import com.zoho.log360.casb.crps.modifiers.url.Proxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifySource;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.AsciiString;

import java.net.URL;
import java.util.List;
import java.util.Objects;

/**
 * The {@code HeaderMod} class implements the {@link HeaderModifier} interface to handle
 * modifications to HTTP response headers after a response is received from the origin.
 * <p>
 * This class currently:
 * <ul>
 *     <li>Proxifies the configured response headers via {@link HeaderModder}.</li>
 *     <li>Removes the {@code Content-Security-Policy-Report-Only} header.</li>
 *     <li>Caches the user session when the origin redirects to a blacklisted host.</li>
 * </ul>
 *
 */
public class HeaderMod implements HeaderModifier<ProxyResponse> {

    /**
     * Applied in list order by HeaderModder; the list is stored as passed, not copied.
     */
    private final List<ProxifySource<AsciiString>> headersToProxify;
    /**
     * Only the presence of this request header matters; its value is never read. When present, no
     * session is cached.
     */
    private static final String REQUEST_INITIATOR = "rp-request-initiator";


    /**
     * Modifies the response headers of the given {@link ProxyResponse}, applying rewrite rules to headers
     * such as {@code Location}, {@code Refresh}, {@code Link}, and {@code Set-Cookie}.
     * <p>
     * The proxification is scoped using the proxy domain, CDN domain, session ID, hostname, and application context
     * from the associated proxy request.
     *
     * @param proxyResponse the proxy response whose headers should be modified
     */
    @Override
    public void modify(ProxyResponse proxyResponse) {

        ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();
        HttpHeaders responseHeaders = proxyResponse.response().headers();
        String sessionId = proxyRequest.ctx().transactionData().sessionId();
        String serviceProvider = proxyRequest.appName();
        // Runs before the header rewrite below, so it reads the origin's own Location value rather
        // than the proxified one.
        processUnsupportedHost(proxyRequest, serviceProvider, responseHeaders);

        Proxifier proxifier = new Proxifier()
                .proxyDomain(proxyRequest.proxyDomain())
                .cdnDomain(proxyRequest.cdnDomain())
                .sessionId(sessionId)
                .hostName(proxyRequest.hostName())
                .application(serviceProvider);

        // This header is dropped outright rather than rewritten, so it never reaches HeaderModder.
        responseHeaders.remove("content-security-policy-report-only");
        new HeaderModder(proxifier, responseHeaders)
                .proxifyHeaders(headersToProxify);
    }


    /**
     * Modifies the {@code Access-Control-Allow-Headers} headers of the response,
     * so the client-sent headers are permitted when sending the same headers with this proxy
     */
    private static void ModifyAccessControlAllowHeaders(HttpHeaders responseHeaders) {
        String allowHeaders = responseHeaders.get(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS);

        if (Objects.nonNull(allowHeaders) && !allowHeaders.equals("*")) {
            responseHeaders.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, allowHeaders + ",x-custom-accept");
        }

        if (Objects.isNull(allowHeaders)) {
            responseHeaders.add(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, "x-custom-accept");
        }
    }

    // Caches the user session when the origin redirects to a blacklisted host,
    // unless the request carries the request-initiator header.
    private static void processUnsupportedHost(ProxyRequest proxyRequest, String appName, HttpHeaders responseHeaders) {
        // Only the first Location value is checked.
        String locationHeader = responseHeaders.get(HttpHeaderNames.LOCATION);

        if (Objects.isNull(locationHeader)) {
            return;
        }

        // Relative redirects stay on the current host
        if (locationHeader.startsWith("/") && !locationHeader.startsWith("//")) {
            // Nothing to do here: the current host is not a blacklisted target.
            return;
        }

        // Any failure here is caught below, so a bad Location or a missing session never stops the
        // header rewrite in modify. Examples are a URL that won't parse or no matching session,
        // where orElseThrow throws.
        try {
            // A value that is neither absolute nor slash-prefixed, such as "next/page", throws
            // here, so no session is cached.
            URL url = new URL(locationHeader.startsWith("//") ? "https:" + locationHeader : locationHeader);
            // Both conditions must hold: the host matches the app's blacklist, and the request
            // does not carry the request-initiator header.
            if (isUnsupportedHost(url.getHost(), appName) && !proxyRequest.request().headers().contains(REQUEST_INITIATOR)) {
                // Retrieve the global cookie from the current transaction context.
                GlobalCookie globalCookie = proxyRequest.ctx().transactionData().globalCookie();
                // Find the user session with the matching session ID and add it to the cache.
                UserSession userSession = globalCookie.sessions().stream()
                        .filter(userSess -> proxyRequest.sessionId().equals(userSess.sessionId().toString()))
                        .findFirst()
                        .orElseThrow();
                userSession.addSessionToCache();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isUnsupportedHost(String hostName, String appName) {
        // The null checks come first, so the blacklist lookup never gets a null app or host.
        return appName != null && hostName != null && ManagedAppsCache.matchesBlacklist(appName, hostName);
    }

    public HeaderMod(List<ProxifySource<AsciiString>> headersToProxify) {
        this.headersToProxify = headersToProxify;
    }
}
