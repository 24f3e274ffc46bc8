package com.zoho.log360.casb.crps.modifiers.response.mods.css;

import com.zoho.log360.casb.crps.modifiers.url.Proxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code CssModder} is responsible for rewriting `url(...)` references inside CSS content to match
 * the proxy’s routing logic, so that future requests can be intercepted by the proxy.
 * <p>
 * The class scans the CSS content, matches `url(...)` tags via a compiled pattern, and
 * proxifies each matched link. It also handles edge cases such as plain resource paths.
 *
 */
public class CssModder {
    /**
     * Name of the capture group holding the whole link inside url(...).
     */
    private static final String LINK_GROUP = "link";
    private static final Pattern LINK_PATTERN =
            Pattern.compile("(?<openTag>url\\([\"']?)(?<link>[^\"']+?)(?<closeTag>[\"']?\\))");

    // Matches URLs within 'url()' in CSS content. Supports http/https links, paths starting with '/',
    // and optional protocols (e.g., 'http://', 'https://', '//').
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?<openTag>url\\(('?|\"?))" +               // Opening 'url()' with optional quote and capturing the opening tag
                    "(?<link>" +                                 // Group for the full link
                    "(?<protocol>(https?:)?//)?" +               // Optional protocol (e.g., 'http://', 'https://', '//')
                    "(?<hostname>(www\\\\.)?[-a-zA-Z0-9@:%._\\\\+~#=]{0,256})?" + // Hostname (e.g., domain name, optionally starting with www.)
                    "(?<path>/[-a-zA-Z0-9@:%_+.~#?&/=]*)?" +   // Optional path (e.g., '/style.css')
                    ")" +
                    "(?<closeTag>('?|\"?)\\))"                   // Closing quote and ')' tag
    );

    private final String cssContent;
    private final String proxyDomain;
    private final String hostName;
    private final String cdnDomain;
    private final String sessionId;
    private final String application;

    /**
     * Proxifies all `url(...)` references found in the CSS content, transforming them so that
     * requests go through the proxy. Relative paths starting with '.' are handled specially.
     *
     * @return the CSS content with updated URLs
     */
    public String proxifyUrls() {
        Matcher matcher = URL_PATTERN.matcher(cssContent);
        StringBuilder sb = new StringBuilder();
        // Built once and reused for every match in this stylesheet.
        Proxifier proxifier = new Proxifier(ProxifyType.LINK)
                .proxyDomain(proxyDomain)
                .cdnDomain(cdnDomain)
                .sessionId(sessionId)
                .hostName(hostName)
                .application(application);

        while (matcher.find()) {
            // Every part of the link is optional, so this can be empty, as in "url()"; it then
            // goes to the else branch unchanged in form.
            String link = matcher.group(LINK_GROUP);
            String path = matcher.group("path");
            // For a relative link like "../img/a.png", the hostname group captures ".." and the
            // path group "/img/a.png". Only the path is proxified. A link like ".foo" has no path
            // and is proxified whole.
            if (link.startsWith(".") && path != null) {
                String proxifiedPath = proxifier.proxify(path, ProxifyType.PATH, "css-url");
                // In URL_PATTERN, $1 is openTag, $6 hostname and $9 closeTag, counting nested
                // groups. So "url(../img/a.png)" becomes "url(" + ".." + proxified path + ")".
                // Adding a group before closeTag shifts these numbers.
                matcher.appendReplacement(sb, "$1$6" + Matcher.quoteReplacement(proxifiedPath) + "$9");
            } else {
                String proxifiedLink = proxifier.proxify(link, ProxifyType.LINK, "css-url");
                // quoteReplacement keeps "$" or "\" in the proxified link from being read as group
                // references.
                matcher.appendReplacement(sb, "$1" + Matcher.quoteReplacement(proxifiedLink) + "$9");
            }
        }
        // Copies the text after the last match; without it the stylesheet would be truncated.
        matcher.appendTail(sb);

        return sb.toString();
    }

    public CssModder(String cssContent, String proxyDomain, String hostName, String cdnDomain, String sessionId, String application) {
        this.cssContent = cssContent;
        this.proxyDomain = proxyDomain;
        this.hostName = hostName;
        this.cdnDomain = cdnDomain;
        this.sessionId = sessionId;
        this.application = application;
    }
}
