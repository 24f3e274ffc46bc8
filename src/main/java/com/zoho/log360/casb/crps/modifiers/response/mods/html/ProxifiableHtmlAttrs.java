/*
 * Declares, by tag name, which element attributes hold URLs the proxy must rewrite and which
 * ProxifyType each one uses. HtmlModder runs selector() to find candidates and looks up attrs() by
 * each element's tag. It then checks each entry's own selector before proxifying. csp() separately
 * locates the CSP meta tag for nonce extraction. The table is built once into one immutable map
 * that every caller shares.
 */
package com.zoho.log360.casb.crps.modifiers.response.mods.html;

import com.zoho.log360.casb.crps.modifiers.url.ProxifySource;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProxifiableHtmlAttrs {

    /**
     * cspFromMeta reads only this source's selector and attribute name, not its type.
     */
    private static final ProxifySource<HtmlAttr> CSP_CONTENT_ATTR_SOURCE = new ProxifySource<>(
            new HtmlAttr("content", "meta[http-equiv=Content-Security-Policy]"), ProxifyType.URL
    );

    private static final Map<String, List<ProxifySource<HtmlAttr>>> PROXIFIABLE_ATTR_SOURCES = proxifiableAttrs();

    /**
     * Returns the shared map itself rather than a copy.
     */
    public static Map<String, List<ProxifySource<HtmlAttr>>> attrs() {
        return PROXIFIABLE_ATTR_SOURCES;
    }

    public static ProxifySource<HtmlAttr> csp() {
        return CSP_CONTENT_ATTR_SOURCE;
    }

    /**
     * Joins every entry's selector with commas into one union, such as
     * a[href],img[src],img[srcset],...; map order may vary, but the union matches the same
     * elements. The string is rebuilt on each call.
     */
    public static String selector() {
        return PROXIFIABLE_ATTR_SOURCES.values()
                .stream()
                .flatMap(attrSources -> attrSources.stream().map(ProxifySource::source))
                .map(HtmlAttr::selector)
                .collect(Collectors.joining(","));
    }

    /**
     * Map.ofEntries rejects duplicate tags, so a tag with several attributes keeps them in one
     * list. Both meta entries name content and differ only by http-equiv, so their selectors
     * decide which ProxifyType applies. srcset and data-srcset entries use SRC_SET rather than
     * LINK.
     */
    private static Map<String, List<ProxifySource<HtmlAttr>>> proxifiableAttrs() {
        return Map.ofEntries(
                Map.entry("a", List.of(
                        new ProxifySource<>(new HtmlAttr("href", "a[href]"), ProxifyType.LINK)
                )),
                Map.entry("img", List.of(
                        new ProxifySource<>(new HtmlAttr("src", "img[src]"), ProxifyType.IMAGE_LINK),
                        new ProxifySource<>(new HtmlAttr("srcset", "img[srcset]"), ProxifyType.SRC_SET),
                        new ProxifySource<>(new HtmlAttr("data-src", "img[data-src]"), ProxifyType.LINK)
                )),
                Map.entry("link", List.of(
                        new ProxifySource<>(new HtmlAttr("href", "link[href]"), ProxifyType.LINK)
                )),
                Map.entry("script", List.of(
                        new ProxifySource<>(new HtmlAttr("data-src", "script[data-src]"), ProxifyType.LINK),
                        new ProxifySource<>(new HtmlAttr("src", "script[src]"), ProxifyType.LINK)
                )),
                Map.entry("audio", List.of(
                        new ProxifySource<>(new HtmlAttr("src", "audio[src]"), ProxifyType.LINK)
                )),
                Map.entry("video", List.of(
                        new ProxifySource<>(new HtmlAttr("src", "video[src]"), ProxifyType.LINK),
                        new ProxifySource<>(new HtmlAttr("poster", "video[poster]"), ProxifyType.LINK)
                )),
                Map.entry("form", List.of(
                        new ProxifySource<>(new HtmlAttr("action", "form[action]"), ProxifyType.LINK)
                )),
                Map.entry("input", List.of(
                        new ProxifySource<>(new HtmlAttr("src", "input[src]"), ProxifyType.LINK)
                )),
                Map.entry("iframe", List.of(
                        new ProxifySource<>(new HtmlAttr("src", "iframe[src]"), ProxifyType.LINK)
                )),
                Map.entry("base", List.of(
                        new ProxifySource<>(new HtmlAttr("href", "base[href]"), ProxifyType.LINK)
                )),
                Map.entry("source", List.of(
                        new ProxifySource<>(new HtmlAttr("src", "source[src]"), ProxifyType.LINK),
                        new ProxifySource<>(new HtmlAttr("srcset", "source[srcset]"), ProxifyType.SRC_SET),
                        new ProxifySource<>(new HtmlAttr("data-srcset", "source[data-srcset]"), ProxifyType.SRC_SET)
                )),
                Map.entry("meta", List.of(
                        new ProxifySource<>(new HtmlAttr("content", "meta[http-equiv=refresh]"), ProxifyType.REFRESH_CONTENT),
                        new ProxifySource<>(new HtmlAttr("content", "meta[http-equiv=Content-Security-Policy]"), ProxifyType.CSP)
                ))
        );
    }
}
