/*
 * Compiles route patterns in which ':name' marks a path segment into regular expressions with
 * named groups, and tests request paths against them. create builds both the pattern and a map
 * keyed by those names with null values. matches writes each captured segment into that same map
 * on a full match of the path without its query string. The map is held by the record and reused
 * by every later match.
 */
package com.zoho.log360.casb.crps.routes;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record Route(Pattern uriPattern, Map<String, String> params, RouteHandler handler) {

    private static final Logger log = LoggerFactory.getLogger(Route.class);

    private static final Pattern PATH_VAR_PATTERN = Pattern.compile(":([^/]+)");

    public boolean matches(String uri) {
        // Only the part before the first '?' is matched, so '/a/42?x=1' is tested as '/a/42'.
        uri = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        Matcher matcher = uriPattern.matcher(uri);
        if (!matcher.matches()) {
            return false;
        }
        // A failed match returns early and leaves the values from the previous successful match in
        // place.
        params.entrySet().forEach(entry -> {
            String value = matcher.group(entry.getKey());
            entry.setValue(value);
        });
        return true;
    }

    public static Route create(String pathPattern, RouteHandler routeHandler) {
        Pattern pattern = toPattern(pathPattern);
        Map<String, String> params = extractParamsFrom(pathPattern);
        return new Route(pattern, params, routeHandler);
    }

    private static Pattern toPattern(String pathPattern) {
        Matcher matcher = PATH_VAR_PATTERN.matcher(pathPattern);
        String normalizedString = matcher.replaceAll( matchResult -> {
            String paramName = matcher.group(1);
            return "(?<" + paramName + ">[^/]+)";
        });
        return Pattern.compile(normalizedString);
    }

    private static Map<String, String> extractParamsFrom(String pathPattern) {
        Map<String, String> map = new HashMap<>();
        Matcher matcher = PATH_VAR_PATTERN.matcher(pathPattern);
        while (matcher.find()) {
            String paramName = matcher.group(1);
            map.put(paramName, null);
        }
        return map;
    }
}
