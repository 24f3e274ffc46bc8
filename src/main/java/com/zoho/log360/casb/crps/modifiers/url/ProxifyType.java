package com.zoho.log360.casb.crps.modifiers.url;

/**
 * Enumerates the 12 distinct proxification strategies, one per
 * header type or URL context that needs rewriting.
 */
public enum ProxifyType {
    URL, PATH, LINK, IMAGE_LINK, HOSTNAME, SRC_SET, SET_COOKIE, CSP, CORS, LINK_HEADER, REFRESH_CONTENT, REPORT_TO
}
