/*
 * Reverses proxy rewriting. It turns URLs, paths, links, srcset lists, hostnames and Set-Cookie
 * text that point at the proxy domain back into their original form. A DeProxifier holds a default
 * ProxifyType and an optional host name, set through a constructor or the fluent type and hostName
 * setters, and deProxify dispatches on the type to one static handler. URL handlers parse the host
 * with java.net.URI, strip the proxy-domain suffix to recover the original host, and cut the
 * proxy's own query parameters out by plain string search before tidying leftover separators.
 */
package com.zoho.log360.casb.crps.modifiers.url;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.modifiers.utils.CookieHasher;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
@RequiredArgsConstructor
public class DeProxifier {

    private static final Logger log = LoggerFactory.getLogger(DeProxifier.class);
    private static final String SCHEME_DELIMITER = "://";

    /**
     * Read once at class load: the nimbus domain when nimbus mode is on, else the proxy domain.
     * Later property changes are not seen by methods using this field.
     */
    private static final String PROXY_DOMAIN = ServerProps.props().nimbusMode()?ServerProps.props().nimbusDomain():ServerProps.props().proxyDomain();
    @NonNull
    private ProxifyType type;
    private String hostName;

    public String deProxify(@NonNull String source) {
        return deProxify(source, type);
    }

    /**
     * Each type maps to one handler. hostName comes from the field and may be null. CORS,
     * REPORT_TO, CSP, LINK_HEADER, REFRESH_CONTENT and IMAGE_LINK throw
     * UnsupportedOperationException.
     */
    public String deProxify(@NonNull String source, @NonNull ProxifyType type) {
        return switch (type) {
            case URL -> deProxifyUrl(source);
            case PATH -> deProxifyPath(source);
            case LINK -> deProxifyLink(source);
            case SET_COOKIE -> deProxifySetCookie(source, hostName);
            case HOSTNAME -> deProxifyHostname(source, hostName);
            case SRC_SET -> deProxifySrcSet(source, hostName);
            case CORS, REPORT_TO, CSP, LINK_HEADER, REFRESH_CONTENT, IMAGE_LINK -> unsupported();
        };
    }

    private static String deProxifyInitCall(String url) {
        String originalDomain = getOriginalDomain(url);
        if (Objects.isNull(originalDomain)) return url;
        String scheme = url.split("//")[0];
        String path = cleanPath(getPath(url, originalDomain));
        return scheme + "//" + originalDomain + "/" + path;
    }

    /**
     * Removes the first occurrence of each name in ZRP_QUERY_PARAMS, in array order, leaving
     * separators for cleanPath.
     */
    private static String removeZrpQueryParams(String path) {
        for (String queryParam : ZRP_QUERY_PARAMS)
            path = removeSessionCookie(path, queryParam);
        return path;
    }

    private static final String[] ZRP_QUERY_PARAMS = {"zrpSessionId", "zrpImage", "zrpSource"};

    private static String deProxifyUrl(String url){
        // Re-read on every call and shadows the static field. Here it only serves the two
        // fixed-host replacements at the end.
        String PROXY_DOMAIN =  ServerProps.props().nimbusMode() ? ServerProps.props().nimbusDomain() : ServerProps.props().proxyDomain() ;
        // Mask characters that java.net.URI would reject, restored after the path is extracted
        String unmaskedUrl = url;
        url = url.replace("[", "opensq").replace("]", "closesq").replace("{","openfl").replace("}","closefl").replace("\\","bkslash").replace("\"","dquote").replace("|","pipesym");
        String originalDomain = getOriginalDomain(url);
        // A host outside the proxy domain, or a string URI cannot parse, returns the caller's
        // unmasked input untouched.
        if (Objects.isNull(originalDomain)){
            return unmaskedUrl;
        }
        // Everything before the first "//", e.g. "https:", or "" for a protocol-relative link.
        String scheme = url.split("//")[0];
        String path = cleanPath(removeZrpQueryParams(getPath(url, originalDomain))).replace("opensq", "[").replace("closesq", "]").replace("openfl", "{").replace("closefl", "}").replace("bkslash","\\").replace("dquote","\"").replace("pipesym","|");
        return scheme + "//" + originalDomain + "/" + path.replace("teams.cloud.microsoft." + PROXY_DOMAIN, "teams.cloud.microsoft").replace("teams.microsoft.com." + PROXY_DOMAIN, "teams.microsoft.com");
    }

    public String deProxifyWss(String originalUrl) {
        try {
            URI uri = new URI(originalUrl);
            String query = uri.getRawQuery();
            if (query == null) return originalUrl;
            String originalDomain = getQueryParams(query).get("zrpOriginalDomain");
            if (originalDomain == null) return originalUrl;
            String cleanedQuery = removeSessionCookie(query, "zrpSessionId");
            cleanedQuery = removeSessionCookie(cleanedQuery, "zrpSource");
            cleanedQuery = removeSessionCookie(cleanedQuery, "zrpOriginalDomain");
            cleanedQuery = cleanPath(cleanedQuery);
            String rawFragment = uri.getRawFragment();
            String fragment = rawFragment != null ? "#" + rawFragment : "";
            String queryString = cleanedQuery.isEmpty() ? "" : "?" + cleanedQuery;
            return "wss://" + originalDomain + uri.getRawPath() + queryString + fragment;
        } catch (Exception e) {
            e.printStackTrace();
            return originalUrl;
        }
    }

    /**
     * For host "app.site.P" with proxy domain P, the suffix ".P" is cut by length, giving
     * "app.site". A URI with no host throws inside the try and yields null.
     */
    private static String getOriginalDomain(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (!host.endsWith("." + PROXY_DOMAIN)) {
                return null;
            }
            return host.substring(0, host.length() - PROXY_DOMAIN.length() - 1);
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches the name as a plain substring anywhere in the text, first occurrence only, and cuts
     * up to but not including the next "&". "x=1&zrpSource=s&y=2" becomes "x=1&&y=2". With no
     * following "&" everything from the match on is dropped.
     */
    private static String removeSessionCookie(String path, String queryParam) {
        int ind1 = path.indexOf(queryParam);
        int ind2 = path.indexOf("&", ind1);
        if (ind1 == -1) {
            return path;
        }
        path = ind2 == -1 ? path.substring(0, ind1) : path.substring(0, ind1) + path.substring(ind2);
        return path;
    }

    @SneakyThrows
    private static String getPath(String url, String originalDomain) {
        url = url.replace("|","pipesym");
        URI uri = new URI(url);
        int start = url.indexOf(uri.getHost()) + uri.getHost().length();
        if (uri.getPort() != -1) {
            start += 1 + String.valueOf(uri.getPort()).length();
        }
        return url.substring(start).replace("pipesym","|");
    }

    /**
     * Order matters: strip one leading "/", collapse "?&" and "&&", then drop one trailing "?" and
     * one trailing "&". "/x?&a=1&&b=2&" becomes "x?a=1&b=2".
     */
    private static String cleanPath(String path) {
        if (!path.isEmpty() && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        while (path.contains("?&")) {
            path = path.replace("?&", "?");
        }
        while (path.contains("&&")) {
            path = path.replace("&&", "&");
        }
        if (path.endsWith("?")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith("&")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Only removes the two parameters by string search. No URI parsing or cleanPath is applied.
     */
    private static String deProxifyPath(String path) {
        String cleanedPath = removeSessionCookie(path, "zrpSessionId");
        cleanedPath = removeSessionCookie(cleanedPath, "zrpSource");
        return cleanedPath;
    }

    private static String deProxifyLink(String link) {
        // Protocol-relative "//a.P/x" takes the URL route and comes back as "//a/x", since its
        // scheme part is empty.
        boolean isUrl = link.contains(SCHEME_DELIMITER) || link.startsWith("//");
        ProxifyType type = isUrl ? ProxifyType.URL : ProxifyType.PATH;
        return switch (type) {
            case URL -> deProxifyUrl(link);
            case PATH -> deProxifyPath(link);
            default -> null;
        };
    }

    private static String deProxifyHostname(String origin, @NonNull String hostName) {
        // Removes every occurrence of ".P", not only a trailing one.
        origin = origin.replace("." + PROXY_DOMAIN, "");
        return origin;
    }

    private static String deProxifySrcSet(String srcSet, String hostName) {
        String[] parts = srcSet.split(", ");
        return Arrays.stream(parts)
                .map(part -> {
                    String[] splits = part.split(" ");
                    String link = splits[0].trim();
                    String descriptor = splits.length > 1 ? splits[1] : "";
                    boolean isFullUrl = link.contains(SCHEME_DELIMITER);

                    String deProxifiedLink = isFullUrl
                            ? deProxifyUrl(link)
                            : deProxifyPath(link);

                    return descriptor.isEmpty() ? deProxifiedLink : "%s %s".formatted(deProxifiedLink, descriptor);
                }).collect(Collectors.joining(", "));
    }

    /**
     * Returns null for null input. The first pass only gathers "Zrp_" values, so CookieHasher is
     * called once per header rather than once per cookie.
     */
    private static String deProxifySetCookie(String cookieHeader, String hostName) {
        if (Objects.isNull(cookieHeader)) return null;

        // Splitting on ";" also yields attributes such as Path or HttpOnly. Those without "=" pass
        // through unchanged in the second loop.
        String[] cookies = cookieHeader.split(";");
        List<String> hashedKeys = new ArrayList<>();

        for (String cookie : cookies) {
            cookie = cookie.trim();
            // Segments mentioning zrpGlobalCookie or zrpOrgCookie are skipped in both passes so
            // the passes stay aligned.
            if (cookie.contains("zrpGlobalCookie") || cookie.contains("zrpOrgCookie")) {
                continue;
            }
            if (cookie.contains("=")) {
                String[] nameValue = cookie.split("=", 2);
                if (nameValue.length == 2 && nameValue[1].startsWith("Zrp_")) {
                    hashedKeys.add(nameValue[1]);
                }
            }
        }

        Map<String, String> originalCookieMap = hashedKeys.isEmpty()
                ? Collections.emptyMap()
                : CookieHasher.unhashBatchCookie(hashedKeys);

        StringBuilder result = new StringBuilder();
        for (String cookie : cookies) {
            cookie = cookie.trim();

            if (cookie.contains("zrpGlobalCookie") || cookie.contains("zrpOrgCookie")) {
                continue;
            }

            if (cookie.contains("=")) {
                String[] nameValue = cookie.split("=", 2);
                if (nameValue.length == 2 && nameValue[1].startsWith("Zrp_")) {
                    // A hashed value the batch lookup did not resolve becomes an empty value,
                    // keeping the cookie name.
                    String unhashedValue = originalCookieMap.getOrDefault(nameValue[1], "");
                    result.append(nameValue[0])
                            .append("=")
                            .append(unhashedValue)
                            .append("; ");
                } else {
                    result.append(cookie).append("; ");
                }
            } else {
                result.append(cookie).append("; ");
            }
        }

        // Trims the final "; " separator. If every segment was skipped, the result is "".
        return !result.isEmpty() ?
                result.substring(0, result.length() - 2) :
                "";
    }

    private static String unsupported() {
        throw new UnsupportedOperationException("Deproxification not available for the given type");
    }

    public static Map<String, String> getQueryParamsUrl(String url) {
        // Without "?", indexOf gives -1, so the whole string is parsed as a query.
        String query = url.substring(url.indexOf("?") + 1);
        return getQueryParams(query);
    }

    /**
     * Keeps only pairs that split into exactly two parts, so "a=" and "a=b=c" are skipped. Keys
     * and values are URL-decoded as UTF-8, and a repeated key keeps its last value.
     */
    private static Map<String, String> getQueryParams(String query) {
        Map<String, String> queryParams = new HashMap<>();

        if (query != null) {
            String[] pairs = query.split("&");

            for (String pair : pairs) {
                String[] param = pair.split("=");
                if (param.length == 2) {
                    String key = URLDecoder.decode(param[0], StandardCharsets.UTF_8);
                    String value = URLDecoder.decode(param[1], StandardCharsets.UTF_8);
                    queryParams.put(key, value);
                }
            }
        }

        return queryParams;
    }

    /**
     * Fluent setter that sets the default type used by deProxify(source). Null is rejected by
     * Lombok's check.
     */
    public DeProxifier type(@NonNull ProxifyType type) {
        this.type = type;
        return this;
    }

    public DeProxifier hostName(String hostName) {
        this.hostName = hostName;
        return this;
    }
}
