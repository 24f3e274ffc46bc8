/*
 * Rewrites URLs, hosts and security-related header values so that a browser reaches upstream sites
 * through the proxy root domain. A caller configures an instance through the fluent setters (type,
 * sessionId, proxyDomain, application and others) and then calls proxify, which switches on a
 * ProxifyType to one private rewriter. Most rewriters funnel into proxifyLink, which sends
 * absolute URLs to proxifyUrl and relative ones to proxifyPath; both add a zrpSessionId query
 * parameter and, when given, a zrpSource parameter. Hosts get the root domain appended as an extra
 * label, except hosts that ManagedAppsCache matches against the blacklist for the configured
 * application. The CSP rewriter merges directives, rewrites host sources and then adds the proxy's
 * own sources before serialising.
 */
package com.zoho.log360.casb.crps.modifiers.url;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;
import com.zoho.log360.casb.crps.modifiers.utils.CookieHasher;
import com.zoho.log360.casb.crps.proxy.ProxyProps;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts URLs into proxy-rewritten form. Handles full URLs, paths,
 * hostnames, cookies, CORS, CSP policies, and content headers.
 */
@NoArgsConstructor
@RequiredArgsConstructor
public class Proxifier {

    private static final String SCHEME_DELIMITER = "://";

    private static final String SET_COOKIE_DOMAIN_FIELD = "[Dd]omain";
    /**
     * Group 1 captures the semicolon and spacing before the attribute, group 2 the value up to the
     * next ';' or space; a Domain pair that is not preceded by a semicolon is never matched.
     */
    private static final Pattern SET_COOKIE_DOMAIN_PATTERN = Pattern.compile(
            "(;\\s*)" + SET_COOKIE_DOMAIN_FIELD + "=([^; ]+)");
    private static final String CORS_ALLOW_ALL = "*";
    /**
     * Splits only on a comma whose following non-space character is '<', so commas inside an
     * entry's parameters stay in that entry.
     */
    private static final String LINK_HEADER_DELIMITER = ",\\s*(?=<)";
    /**
     * Greedy, so within one entry it captures everything from the first '<' to the last '>'.
     */
    private static final Pattern LINK_HEADER_PATTERN = Pattern.compile("<(.*)>");
    private static final String HOST_PREFIX = "__Host-";
    private static final String SECURE_PREFIX = "__Secure-";
    private static final String COOKIE_DOMAIN = "domain";
    /**
     * Read once at class load; supplies the browser cookie size limit used to decide whether
     * Set-Cookie values are hashed.
     */
    private static final ProxyProps PROXY_PROPS = ProxyProps.props();

    // --- Security headers ---
    private static final String DIRECTIVE_REPORT_URI = "report-uri";
    private static final String DIRECTIVE_REPORT_TO = "report-to";
    private static final String DIRECTIVE_SCRIPT_SRC = "script-src";
    private static final String DIRECTIVE_SCRIPT_SRC_ELEM = "script-src-elem";
    private static final String DIRECTIVE_STYLE_SRC = "style-src";

    private static final String DIRECTIVE_TRUSTED_TYPES = "trusted-types";

    private static final String DIRECTIVE_REQUIRE_TRUSTED_TYPES = "require-trusted-types-for";

    private static final String DIRECTIVE_UPGRADE_INSECURE = "upgrade-insecure-requests";

    // ── CSP Directive Names ──────────────────────────────────────────────────────
    private static final String DIRECTIVE_CONNECT_SRC = "connect-src";
    private static final String DIRECTIVE_WORKER_SRC = "worker-src";
    private static final String DIRECTIVE_IMG_SRC = "img-src";
    private static final String DIRECTIVE_FRAME_SRC = "frame-src";
    private static final String DIRECTIVE_DEFAULT_SRC = "default-src";
    private static final String DIRECTIVE_SANDBOX = "sandbox";

    private static final String CSP_NONE = "'none'";
    private static final String CSP_SELF = "'self'";
    private static final String CSP_HTTPS_WILDCARD = "https://*";
    private static final String CSP_HTTPS_WILDCARD_PORT = "https://*:*";

    // ── Scheme / URL ─────────────────────────────────────────────────────────────
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_WS = "ws";
    private static final String SCHEME_WSS = "wss";

    // ── Query / Fragment Separators ──────────────────────────────────────────────
    private static final String QUERY_PREFIX = "?";
    private static final String QUERY_AND = "&";
    private static final String FRAGMENT_PREFIX = "#";
    private static final String ORIGINAL_DOMAIN_PARAM = "originalDomain=";
    private static final String ROOT_PATH = "/";

    private static final String JSON_ENDPOINTS = "endpoints";
    private static final String JSON_URL = "url";

    /**
     * Evaluated once at class load, so the nimbus-mode choice between the two domains is fixed for
     * the life of the process.
     */
    private static final String PROXY_ROOT_DOMAIN = ServerProps.props().nimbusMode() ?
            ServerProps.props().nimbusDomain() : ServerProps.props().proxyDomain();

    /**
     * The leading dot lets endsWith checks recognise hosts that already sit under the root domain,
     * which keeps CSP sources from being suffixed twice.
     */
    private static final String PROXY_SUFFIX = "." + PROXY_ROOT_DOMAIN;

    private static final String RPADMIN_URL = "https://rpadmin." + PROXY_ROOT_DOMAIN;

    private static final String WSS_PROXY_URL = "wss://ws-relay.example";

    /**
     * Default strategy for the one-argument proxify; Lombok's NonNull makes the required-args
     * constructor and the type setter reject null.
     */
    @NonNull private ProxifyType type;
    private String hostName;
    /**
     * Used only for the wildcard sources added in injectProxySources; URL and host rewriting use
     * zrpDomain instead, so the two values can differ.
     */
    private String proxyDomain;
    private String globalCookie;
    private String orgCookie;
    private String cdnDomain;
    /**
     * Appended as zrpSessionId to every rewritten URL and path; string formatting writes an unset
     * value as the text null.
     */
    private String sessionId;
    /**
     * Passed with a host to ManagedAppsCache.matchesBlacklist to pick the hosts that are left
     * unrewritten.
     */
    private String application;
    private final String zrpDomain = PROXY_ROOT_DOMAIN;
    /**
     * Evaluates to &zrpImage=true; it starts with '&' because a link that proxifyLink changed
     * always already carries a query holding the session parameter.
     */
    private static final String ZRP_IMAGE_SUFFIX = QUERY_AND + "%s=%s".formatted("zrpImage", "true");

    /**
     * Uses the instance's configured type and no source parameter.
     */
    public String proxify(@NonNull String source) {
        return proxify(source, type, null);
    }

    public String proxify(@NonNull String source, @NonNull ProxifyType type) {
        return proxify(source, type, null);
    }

    /**
     * A non-null zrpSource is added as zrpSource= ahead of the session id for the URL-like types;
     * HOSTNAME, SET_COOKIE, CSP and CORS ignore it. The switch has no default, so a new
     * ProxifyType constant without a case here fails to compile.
     */
    public String proxify(@NonNull String source, @NonNull ProxifyType type, String zrpSource) {
        return switch (type) {
            case URL -> proxifyUrl(source, zrpSource);
            case PATH -> proxifyPath(source, zrpSource);
            case IMAGE_LINK -> proxifyImageLink(source, zrpSource);
            case LINK -> proxifyLink(source, zrpSource);
            case HOSTNAME -> proxifyHostname(source);
            case SRC_SET -> proxifySrcSet(source, zrpSource);
            case SET_COOKIE -> proxifySetCookie(source);
            case CSP -> proxifyCspHeader(source);
            case CORS -> proxifyCors(source);
            case LINK_HEADER -> proxifyLinkHeader(source, zrpSource);
            case REFRESH_CONTENT -> proxifyContent(source, zrpSource);
            case REPORT_TO -> proxifyCspReport(source, zrpSource);
        };
    }


    /**
     * Rewrite a full URL with the proxy domain, preserve scheme, append query parameters.
     */
    private String proxifyUrl(String url) {
        return proxifyUrl(url, null);
    }

    /**
     * Rewrite a full URL with the proxy domain, preserve scheme, append query parameters.
     */
    private String proxifyUrl(String url, String zrpSource) {
        // Any URL containing data: anywhere is returned untouched, not only one that starts with
        // it.
        if (url.contains("data:")) return url;
        // The fragment is taken from the raw input before cleaning; only the text between the
        // first and second '#' is kept, so a#b#c keeps #b, and a trailing bare '#' gives no
        // fragment.
        String hash = url.contains("#") && !url.endsWith("#") ? "#" + url.split("#")[1] : "";
        // clean escapes characters URI.create rejects; input that is still invalid afterward makes
        // URI.create throw IllegalArgumentException.
        URI uri = URI.create(clean(url.trim()));
        String rawScheme = uri.getScheme();
        String rawPath = uri.getRawPath();
        String rawQuery = uri.getRawQuery();
        String rawHost = uri.getHost();
        // When the parser reports no host but an authority exists (for instance a host name
        // containing an underscore), the host is recovered from the raw authority by dropping
        // user-info up to '@' and a trailing :port.
        if (rawHost == null && uri.getRawAuthority() != null) {
            rawHost = uri.getRawAuthority().replaceFirst("^.*@", "").replaceFirst(":\\d*$", "");
        }
        String scheme = getScheme(rawScheme, url);
        String nsUrl = buildURI(rawPath, rawQuery, rawHost, zrpSource);
        // Only rawHost is used, so any port in the input does not appear in the result, e.g.
        // cdn.example.com:8080 becomes cdn.example.com.<root>.
        String urlDomain = rawHost + "." + zrpDomain;
        return rawHost != null && isDomainOffLimits(rawHost) ? url :
                "%s%s%s%s".formatted(scheme, urlDomain, nsUrl, hash)
                .replace("opensq", "[")
                .replace("closesq", "]")
                .replace("openfl", "{")
                .replace("closefl", "}");
    }

    private boolean isDomainOffLimits(String hostname) {
        // A null host cannot be looked up, so it counts as not blacklisted and rewriting goes
        // ahead.
        if(Objects.isNull(hostname)) return false;
        return ManagedAppsCache.matchesBlacklist(application, hostname);
    }

    /**
     * Reconstruct the path and query from the parsed components, appending
     * the source and session query parameters.
     */
    private String buildURI(String rawPath, String rawQuery, String rawHost, String zrpSource) {
        String path = Objects.isNull(rawPath) || rawPath.isEmpty() ? ROOT_PATH : rawPath;
        // Ends with '&' so it can sit directly before the zrpSessionId pair.
        String sourceParam = Objects.isNull(zrpSource) ? "" : "%s=%s%s".formatted("zrpSource", zrpSource, QUERY_AND);
        // The original query is kept first, e.g. raw query x=1 with source src gives
        // ?x=1&zrpSource=src&zrpSessionId=S; without a query the same pairs start a new one.
        String query = Objects.isNull(rawQuery) ? QUERY_PREFIX + sourceParam + "%s=".formatted("zrpSessionId") + sessionId :
                QUERY_PREFIX + rawQuery + QUERY_AND + sourceParam + "%s=".formatted("zrpSessionId") + sessionId;
        return path + query;
    }

    /**
     * Extract scheme from the URI, handling protocol-relative URLs ("//host").
     */
    private String getScheme(String rawScheme, String url) {
        // Absolute URLs keep scheme plus ://, protocol-relative ones keep //, and anything else
        // gets no prefix, which leaves a bare host.<root> form.
        return Objects.isNull(rawScheme) ? url.startsWith("//") ? "//" : "" : rawScheme + SCHEME_DELIMITER;
    }

    /**
     * Rewrite a URL path by appending session and source query parameters.
     * Preserves any existing query parameters.
     */
    private String proxifyPath(String path) {
        return proxifyPath(path, null);
    }

    /**
     * Rewrite a URL path by appending session and source query parameters.
     * Preserves any existing query parameters.
     */
    private String proxifyPath(String path, String zrpSource) {
        // A lone '#' is an in-page anchor and data: links carry inline content; both come back
        // unchanged.
        if (path.equals(FRAGMENT_PREFIX) || path.contains("data:")) return path;
        String hash = "";
        // Splits the fragment off so the parameters go before it; as in proxifyUrl, only the text
        // between the first and second '#' survives.
        if (path.contains(FRAGMENT_PREFIX) && !path.endsWith(FRAGMENT_PREFIX)) {
            String[] hashSplit = path.split(FRAGMENT_PREFIX);
            path = hashSplit[0];
            hash = FRAGMENT_PREFIX + hashSplit[1];
        }
        String sourceParam = Objects.isNull(zrpSource) ? "" : "%s=%s%s".formatted("zrpSource", zrpSource, QUERY_AND);
        // Any '?' in the path decides between extending the query and starting one, e.g.
        // /a?b=1#top with session S gives /a?b=1&zrpSessionId=S#top.
        if (path.contains(QUERY_PREFIX)) {
            return "%s%s%s=%s%s".formatted(path, QUERY_AND + sourceParam, "zrpSessionId", sessionId, hash);
        }
        return "%s%s%s=%s%s".formatted(path, QUERY_PREFIX + sourceParam, "zrpSessionId", sessionId, hash);
    }

    /**
     * Rewrites like proxifyLink and then adds the image marker before any fragment. Links already
     * carrying zrpImage are skipped so repeated processing adds no second marker, and links that
     * proxifyLink left unchanged (data: or blacklisted hosts) get no marker; /logo.png becomes
     * /logo.png?zrpSessionId=S&zrpImage=true.
     */
    private String proxifyImageLink(String link, String zrpSource) {
        if (link.contains("data:") || link.contains("zrpImage")) return link;
        String proxified = proxifyLink(link, zrpSource);
        if (proxified.equals(link)) return link;
        // Uses the first '#', matching where proxifyUrl and proxifyPath put the fragment.
        int hashIndex = proxified.indexOf(FRAGMENT_PREFIX);
        return hashIndex < 0 ? proxified + ZRP_IMAGE_SUFFIX :
                proxified.substring(0, hashIndex) + ZRP_IMAGE_SUFFIX + proxified.substring(hashIndex);
    }

    /**
     * Determine whether a link is a URL or a relative path, then delegate.
     */
    private String proxifyLink(String link) {
        return proxifyLink(link, null);
    }

    /**
     * Determine whether a link is a URL or a relative path, then delegate.
     */
    private String proxifyLink(String link, String zrpSource) {
        if (link.contains("data:")) return link;
        // A link counts as absolute only with a scheme followed by :// or a leading //; (?s) lets
        // '.' match line breaks. Everything else, including mailto: or javascript: links, goes to
        // proxifyPath.
        boolean isUrl = link.trim().matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*") || link.startsWith("//");
        ProxifyType type = isUrl ? ProxifyType.URL : ProxifyType.PATH;
        return switch (type) {
            case URL -> proxifyUrl(link, zrpSource);
            case PATH -> proxifyPath(link, zrpSource);
            // Only URL or PATH can reach the switch; the default satisfies the compiler for the
            // remaining constants.
            default -> throw new IllegalStateException("Unexpected value: " + type);
        };
    }

    /**
     * Rewrite hostname/origin with proxy domain suffix, preserves scheme prefix.
     */
    private String proxifyHostname(String origin) {
        boolean hasScheme = origin.contains(SCHEME_DELIMITER);
        String scheme = hasScheme ? origin.split(SCHEME_DELIMITER)[0] + SCHEME_DELIMITER : "";
        if (hasScheme) origin = origin.split(SCHEME_DELIMITER)[1];
        // A trailing part after the last ':' counts as a port only if it is all digits; otherwise
        // it stays in the host.
        int portIndex = origin.lastIndexOf(':');
        String port = portIndex > -1 && origin.substring(portIndex + 1).matches("\\d+") ?
                origin.substring(portIndex) : "";
        if (!port.isEmpty()) origin = origin.substring(0, portIndex);
        return scheme + origin + "." +zrpDomain + port;
    }

    /**
     * Proxify srcset attribute: rewrite each link, preserve width/pixel descriptors.
     */
    private String proxifySrcSet(String srcSet, String zrpSource) {
        // Splits only on a comma followed by one space, so candidates separated otherwise stay in
        // one part. Each result gets exactly one space before its descriptor, e.g. 'a.png 2x'
        // becomes '<rewritten a.png> 2x'; a candidate without a descriptor ends in a trailing
        // space.
        String[] parts = srcSet.split(", ");
        return Arrays.stream(parts).map(part -> {
            String[] splits = part.split(" ");
            String link = splits[0].trim();
            String descriptor = splits.length > 1 ? splits[1] : "";
            String proxifiedLink = proxifyLink(link, zrpSource);
            return "%s %s".formatted(proxifiedLink, descriptor);
        }).collect(Collectors.joining(", "));
    }

    /**
     * Proxify Set-Cookie header: hash HttpOnly cookie values within the browser size
     * limit, and rewrite the domain unless the cookie has a __Host- or __Secure- prefix.
     */
    private String proxifySetCookie(String setCookieStr) {
        setCookieStr = setCookieStr.trim();
        // The HttpOnly check is case-sensitive, and hashing applies only when the whole header,
        // counted in UTF-8 bytes, is within the configured browser limit; larger headers pass
        // through unhashed.
        if (setCookieStr.contains("HttpOnly") &&
                setCookieStr.getBytes(StandardCharsets.UTF_8).length <=
                        PROXY_PROPS.browserCookieSizeLimit()) {
            setCookieStr = CookieHasher.hashCookieValue(setCookieStr);
        }
        // Browsers reject __Host- cookies that carry a Domain attribute, so prefixed cookies are
        // returned before the Domain rewrite.
        if (setCookieStr.startsWith(HOST_PREFIX) ||
                setCookieStr.startsWith(SECURE_PREFIX)) {
            return setCookieStr;
        }

        // Only the first Domain attribute is rewritten; its name is written as lowercase domain
        // and its value goes through proxifyHostname, e.g. '; Domain=.example.com' becomes ';
        // domain=.example.com.<root>'.
        return SET_COOKIE_DOMAIN_PATTERN.matcher(setCookieStr).replaceFirst(matchResult -> {
            String domain = matchResult.group(2);
            return matchResult.group(1) + "%s=".formatted(COOKIE_DOMAIN) + proxifyHostname(domain);
        });
    }


    /**
     * Resolve the proxy domain for an upstream host by appending the proxy root
     * domain, or null if the host is empty.
     */
    private String resolveProxyDomain(String upstreamHost) {
        if (upstreamHost == null || upstreamHost.isEmpty()) {
            return null;
        }
        return upstreamHost + "." + PROXY_ROOT_DOMAIN;
    }

    /**
     * Proxify CSP report JSON: rewrite every endpoint's url via proxifyUrl and
     * re-serialise.
     */
    private String proxifyCspReport(String source, String zrpSource) {
        // Expects a JSON object with an endpoints array whose entries each hold a string url;
        // org.json throws JSONException when any of these is missing or of the wrong type.
        JSONObject reportObject = new JSONObject(source);
        JSONArray endpoints = reportObject.getJSONArray(JSON_ENDPOINTS);

        for (int i = 0; i < endpoints.length(); i++) {
            JSONObject endpoint = endpoints.getJSONObject(i);
            String url = endpoint.getString(JSON_URL);
            endpoint.put(JSON_URL, proxifyUrl(url, zrpSource));
        }

        return reportObject.toString();
    }

    /**
     * Check if a CSP source is a bare scheme like "https:" or "ws:".
     */
    private boolean isSchemeSource(String src) {
        return src.endsWith(":");
    }

    /**
     * Check if a CSP source is a keyword or nonce enclosed in single quotes.
     */
    private boolean isCspKeywordOrNonce(String src) {
        // Needs at least two characters so a lone quote character is not taken as both the opening
        // and the closing quote.
        return src.length() > 1 && src.charAt(0) == '\'' &&
                src.charAt(src.length() - 1) == '\'';
    }

    /**
     * Proxify Content-Security-Policy header with three-phase parsing:
     *
     *   - PHASE 1: Unification — merge duplicate directives, drop the sources of
     *              trusted-types and require-trusted-types-for, keep sandbox tokens
     *              verbatim, deduplicate everything else via LinkedHashSet.
     *   - PHASE 2: Proxy Injection — inject proxy domain into script-src,
     *              script-src-elem, style-src, connect-src, worker-src, img-src.
     *   - PHASE 3: Serialisation — reconstruct CSP header string.
     *
     */
    private String proxifyCspHeader(String source) {
        // Null or empty input yields an empty value instead of a policy holding only injected
        // sources.
        if (source == null || source.isEmpty()) return "";
        Map<String, Set<String>> unifiedCsp = new LinkedHashMap<>();
        String[] segments = source.split(";");

        for (String segment : segments) {
            String[] parts = segment.trim().split("\\s+");
            // A blank segment, such as the one after a trailing ';', trims to an empty string
            // whose split gives one empty element, which is skipped here.
            if (parts.length < 1 || parts[0].isEmpty()) continue;

            String directiveName = parts[0];
            // Repeated directives share one insertion-ordered set, so their sources merge in
            // first-seen order without duplicates. The set is created before the trusted-types
            // check, so those directives keep an empty set and serialisation then leaves them out.
            Set<String> sources = unifiedCsp.computeIfAbsent(
                    directiveName, k -> new LinkedHashSet<>());

            for (int i = 1; i < parts.length; i++) {
                String src = parts[i];

                if (DIRECTIVE_TRUSTED_TYPES.equals(directiveName) ||
                        DIRECTIVE_REQUIRE_TRUSTED_TYPES.equals(directiveName)) {
                    continue;
                }

                // ── sandbox directive: keep tokens as-is, no proxy injection ──
                if (DIRECTIVE_SANDBOX.equals(directiveName)) {
                    sources.add(src);
                    continue;
                }

                // ── Skip hashes, nonces, strict-dynamic ───────────────────
                if (isHashSource(src) || src.startsWith("'nonce-") ||
                        "'strict-dynamic'".equals(src)) {
                    continue;
                }

                // ── Keywords, wildcard and 'none' preserved verbatim ───
                if (isCspKeywordOrNonce(src) || "*".equals(src) ||
                        CSP_NONE.equals(src)) {
                    sources.add(src);

                } else if (src.startsWith("ws://127.0.0.1")  ||
                        src.startsWith("ws://localhost")   ||
                        src.startsWith("wss://127.0.0.1")  ||
                        src.startsWith("wss://localhost")) {
                    sources.add(src);

                } else if (DIRECTIVE_REPORT_URI.equals(directiveName)) {
                    // Root-relative report paths only get the session parameter; absolute and
                    // protocol-relative endpoints are rewritten onto the proxy host.
                    if (src.startsWith(ROOT_PATH) && !src.startsWith("//")) {
                        sources.add(proxifyPath(src));
                    } else {
                        sources.add(proxifyUrl(src));
                    }

                } else if (DIRECTIVE_REPORT_TO.equals(directiveName)) {
                    // report-to names a reporting group rather than a URL, so the token is kept as
                    // is.
                    sources.add(src);

                } else {
                    sources.add(proxifySource(src));
                }
            }
        }

        // Runs after unification so injected sources are deduplicated against the sources already
        // rewritten.
        injectProxySources(unifiedCsp);

        StringBuilder finalCsp = new StringBuilder();
        // Order follows first appearance and directives created only by injection come last, e.g.
        // 'default-src a.com' becomes 'default-src a.com.<root>; script-src ...'. Empty sets are
        // skipped.
        unifiedCsp.forEach((directive, directiveSources) -> {
            if (!directiveSources.isEmpty()) {
                finalCsp.append(directive)
                        .append(" ")
                        .append(String.join(" ", directiveSources))
                        .append(";")
                        .append(" ");
            }
        });

        // trim removes only the final space, so the output still ends with ';'.
        return finalCsp.toString().trim();
    }


    /**
     * Inject proxy domain into CSP directives so all proxied assets are allowed.
     */
    private void injectProxySources(Map<String, Set<String>> unifiedCsp) {
        // Creating script-src when it is absent means browsers stop falling back to default-src
        // for scripts, so scripts are then limited to whatever this set holds.
        Set<String> scriptSources = unifiedCsp.computeIfAbsent(DIRECTIVE_SCRIPT_SRC, k -> new LinkedHashSet<>());
        scriptSources.add(RPADMIN_URL);
        scriptSources.add("'unsafe-inline'");
        scriptSources.add("'unsafe-eval'");
        scriptSources.add(CSP_HTTPS_WILDCARD + "." + proxyDomain);

        // script-src-elem is only extended when present; when absent, browsers fall back to
        // script-src, which already holds these sources.
        if (unifiedCsp.containsKey(DIRECTIVE_SCRIPT_SRC_ELEM)) {
            Set<String> scriptElemSources = unifiedCsp.get(DIRECTIVE_SCRIPT_SRC_ELEM);
            scriptElemSources.add(RPADMIN_URL);
            scriptElemSources.add("'unsafe-inline'");
            scriptElemSources.add("'unsafe-eval'");
            scriptElemSources.add(CSP_HTTPS_WILDCARD + "." + proxyDomain);
        }

        Set<String> styleSources = unifiedCsp.computeIfAbsent(DIRECTIVE_STYLE_SRC, k -> new LinkedHashSet<>());
        styleSources.add(RPADMIN_URL);
        styleSources.add("'unsafe-inline'");
        styleSources.add("'unsafe-eval'");
        styleSources.add(CSP_HTTPS_WILDCARD + "." + proxyDomain);

        Set<String> connectSources = unifiedCsp.computeIfAbsent(DIRECTIVE_CONNECT_SRC, k -> new LinkedHashSet<>());
        connectSources.add(RPADMIN_URL);
        connectSources.add(CSP_HTTPS_WILDCARD + "." + proxyDomain);
        // The wss wildcard and the relay URL let WebSocket connections reach proxied hosts; blob:
        // and 'self' cover in-page object URLs and same-origin requests.
        connectSources.add("wss://*." + proxyDomain);
        connectSources.add(WSS_PROXY_URL);
        connectSources.add(CSP_SELF);
        connectSources.add("blob:");

        Set<String> workerSources = unifiedCsp.computeIfAbsent(DIRECTIVE_WORKER_SRC, k -> new LinkedHashSet<>());
        workerSources.add(CSP_HTTPS_WILDCARD + "." + proxyDomain);
        workerSources.add(CSP_SELF);
        workerSources.add("blob:");

        Set<String> imgSources = unifiedCsp.computeIfAbsent(DIRECTIVE_IMG_SRC, k -> new LinkedHashSet<>());
        // Images get every https origin plus data: and blob:, not just proxied hosts.
        imgSources.add("https:");
        imgSources.add("data:");
        imgSources.add("blob:");
    }

    /**
     * Rewrite a CSP source host expression by appending the proxy suffix.
     * Preserves scheme-only sources (https:, ws:), keywords, blob:, data:,
     * filesystem:, blacklisted hosts and already-proxied sources unchanged.
     */
    private String proxifySource(String source) {
        // Quoted keywords and the blob:, data: and filesystem: schemes describe no host, so they
        // need no suffix.
        if (source == null || source.isEmpty() ||
                source.startsWith("'") ||
                source.equals("blob:") ||
                source.equals("data:") ||
                source.equals("filesystem:")) {
            return source;
        }

        if (isSchemeOnlySource(source)) {
            return source;
        }

        // Strips the scheme, then the path, then the port to get the bare host for the blacklist
        // check; the first ':' left after the scheme is removed counts as the port start.
        String host = source;
        int schemeIndex = host.indexOf(SCHEME_DELIMITER);
        if (schemeIndex > -1) {
            host = host.substring(schemeIndex + SCHEME_DELIMITER.length());
        }
        int slashIndex = host.indexOf('/');
        if (slashIndex > -1) {
            host = host.substring(0, slashIndex);
        }
        int colonIndex = host.indexOf(':');
        if (colonIndex > -1) {
            host = host.substring(0, colonIndex);
        }
        if (ManagedAppsCache.matchesBlacklist(application, host)) {
            return source;
        }

        // Matches only http, https, ws and wss URLs, case-insensitively; sources such as
        // *.example.com or example.com:443 fall through to proxifyHostSource.
        Pattern pattern = Pattern.compile(
                "^(?<scheme>wss|ws|https|http)://(?<host>[^/:]+)(?<port>:\\d+)?(?<rest>/.*)?$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(source);
        if (!matcher.matches()) {
            return proxifyHostSource(source);
        }

        String scheme = matcher.group("scheme");
        String hostName = matcher.group("host");
        String port = matcher.group("port");
        String rest = matcher.group("rest");

        // A host that already ends with the suffix is returned as is, so processing a policy twice
        // does not add a second suffix.
        if (hostName.endsWith(PROXY_SUFFIX)) {
            return source;
        }

        return scheme + SCHEME_DELIMITER + hostName + PROXY_SUFFIX +
                (port != null ? port : "") + (rest != null ? rest : "");
    }

    /**
     * Handles sources without a recognised scheme: *.example.com becomes *.example.com.<root> and
     * example.com:443/x becomes example.com.<root>:443/x, with the last ':' before the path taken
     * as the port start. Sources already under the suffix, with or without a port, return
     * unchanged.
     */
    private static String proxifyHostSource(String source) {
        int slashIndex = source.indexOf('/');
        String path = slashIndex > -1 ? source.substring(slashIndex) : "";
        if (slashIndex > -1) source = source.substring(0, slashIndex);
        if (source.endsWith(PROXY_SUFFIX) || source.contains(PROXY_SUFFIX + ":")) {
            return source + path;
        }
        int colonIndex = source.lastIndexOf(':');
        if (colonIndex > -1) {
            String host = source.substring(0, colonIndex);
            String port = source.substring(colonIndex);
            return host + PROXY_SUFFIX + port + path;
        }
        return source + PROXY_SUFFIX + path;
    }

    /**
     * Check if a CSP source is a bare scheme like "https:" or "ws:".
     */
    private static boolean isSchemeOnlySource(String source) {
        return "https:".equalsIgnoreCase(source) ||
                "http:".equalsIgnoreCase(source) ||
                "wss:".equalsIgnoreCase(source) ||
                "ws:".equalsIgnoreCase(source);
    }

    /**
     * Check if a CSP source is a SHA-256, SHA-384 or SHA-512 hash (e.g. 'sha256-abc123...').
     */
    private static boolean isHashSource(String src) {
        return (src.startsWith("'sha256-") || src.startsWith("'sha384-") ||
                src.startsWith("'sha512-")) && src.endsWith("'");
    }

    /**
     * Proxify CORS Access-Control-Allow-Origin header: rewrite hostname unless wildcard.
     */
    private String proxifyCors(String corsHeader) {
        // Only the exact wildcard passes through; any other origin, including one with a port, is
        // rewritten as a hostname.
        if (corsHeader.equals(CORS_ALLOW_ALL)) return corsHeader;
        return proxifyHostname(corsHeader);
    }

    /**
     * Proxify Link header: parse each <url> entry, rewrite via proxifyLink,
     * strip integrity attributes, rejoin with comma separator.
     */
    private String proxifyLinkHeader(String linkHeaderVal, String zrpSource) {
        return Arrays.stream(linkHeaderVal.split(LINK_HEADER_DELIMITER)).map(split -> LINK_HEADER_PATTERN
                .matcher(split).replaceAll(matchResult -> "<" + Matcher
                        .quoteReplacement(proxifyLink(matchResult.group(1), zrpSource)) + ">"))
                .map(element -> element.replaceAll("\\s*integrity=[^;]+;?\\s*", ""))
                .collect(Collectors.joining(", "));
    }

    /**
     * Proxify Meta Refresh content: extract URL= value, rewrite via proxifyLink.
     */
    private String proxifyContent(String content, String zrpSource) {
        // The presence check accepts only URL= or url=, while the position is found
        // case-insensitively. For example '0; URL=/next' becomes '0; URL=/next?zrpSessionId=S';
        // everything after url= is treated as the link.
        if (!content.contains("URL=") && !content.contains("url=")) return content;
        int urlIndex = content.toLowerCase().indexOf("url=") + 4;
        String url = content.substring(urlIndex);
        return content.substring(0, urlIndex) + proxifyLink(url, zrpSource);
    }

    /**
     * Percent-encodes characters java.net.URI rejects; brackets and braces become placeholder
     * words instead, and proxifyUrl turns them back into the literal characters after rewriting.
     */
    private static String clean(String url) {
        return url.replace(" ", "%20")
                .replace("|", "%7C")
                .replace("^", "%5E")
                .replace("`", "%60")
                .replace("[", "opensq")
                .replace("]", "closesq")
                .replace("{", "openfl")
                .replace("}", "closefl");
    }

    /**
     * The setters return this so configuration can be chained before proxify; type is the only one
     * that rejects null.
     */
    public Proxifier type(@NonNull ProxifyType type) {
        this.type = type;
        return this;
    }

    public Proxifier hostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public Proxifier proxyDomain(String proxyDomain) {
        this.proxyDomain = proxyDomain;
        return this;
    }

    public Proxifier globalCookie(String globalCookie) {
        this.globalCookie = globalCookie;
        return this;
    }

    public Proxifier orgCookie(String orgCookie) {
        this.orgCookie = orgCookie;
        return this;
    }

    public Proxifier cdnDomain(String cdnDomain) {
        this.cdnDomain = cdnDomain;
        return this;
    }

    public Proxifier sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public Proxifier application(String application) {
        this.application = application;
        return this;
    }
}
