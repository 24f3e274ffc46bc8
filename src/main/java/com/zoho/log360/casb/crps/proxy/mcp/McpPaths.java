/*
 * Classifies request URIs for the MCP gateway. It recognises `/<slug>/mcp`, with an optional
 * trailing slash, where the slug uses letters, digits, underscores and hyphens. It also recognises
 * the OAuth well-known metadata paths. Query and fragment are removed before matching, and null or
 * empty input never matches.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class McpPaths {

    public static final String PROTECTED_RESOURCE_METADATA_PATH = "/.well-known/oauth-protected-resource";

    public static final String AUTHORIZATION_SERVER_METADATA_PATH = "/.well-known/oauth-authorization-server";

    /**
     * "/team-a/mcp/?x=1" matches with slug "team-a". "/a/b/mcp" does not match, because a slug
     * cannot contain "/".
     */
    private static final Pattern MCP_PATH = Pattern.compile("^/([A-Za-z0-9_-]+)/mcp/?$");

    private McpPaths() {
    }

    public static boolean isMcpPath(String uri) {
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        return MCP_PATH.matcher(stripQueryAndFragment(uri)).matches();
    }

    public static Optional<String> slugFrom(String uri) {
        if (uri == null || uri.isEmpty()) {
            return Optional.empty();
        }
        Matcher m = MCP_PATH.matcher(stripQueryAndFragment(uri));
        return m.matches() ? Optional.of(m.group(1)) : Optional.empty();
    }

    public static boolean isWellKnownOAuthPath(String uri) {
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        String path = stripQueryAndFragment(uri);
        // The protected-resource path also accepts sub-paths, such as
        // ".../oauth-protected-resource/team-a/mcp"; the authorization-server path matches only
        // exactly.
        return PROTECTED_RESOURCE_METADATA_PATH.equals(path)
                || path.startsWith(PROTECTED_RESOURCE_METADATA_PATH + "/")
                || AUTHORIZATION_SERVER_METADATA_PATH.equals(path);
    }

    public static boolean isMcpTraffic(String uri) {
        return isMcpPath(uri) || isWellKnownOAuthPath(uri);
    }

    /**
     * Cuts at whichever of '?' or '#' comes first, so "/a/mcp#f?x" becomes "/a/mcp".
     */
    private static String stripQueryAndFragment(String uri) {
        int cutoff = uri.length();
        int q = uri.indexOf('?');
        int h = uri.indexOf('#');
        if (q >= 0) cutoff = Math.min(cutoff, q);
        if (h >= 0) cutoff = Math.min(cutoff, h);
        return uri.substring(0, cutoff);
    }
}
