/*
 * Shared Jsoup selectors for HtmlModder; the inline script selector skips scripts with src and
 * data blocks typed as HTML, plain text, templates or JSON.
 */
package com.zoho.log360.casb.crps.modifiers.response.mods.html;

public class HtmlSelectors {

    public static final String HEAD_TAG = "head";

    public static final String INLINE_SCRIPT_TAG = "script:not([src])" +
            ":not([type=text/html])"  +
            ":not([type=text/plain])"  +
            ":not([type=text/template])"  +
            ":not([type=application/json])";

    public static final String CROSS_ORIGIN_SELECTOR = "link[crossorigin], script[crossorigin]";

    public static final String CSP_META_TAG = "meta[http-equiv=Content-Security-Policy]";

    private HtmlSelectors() {}
}
