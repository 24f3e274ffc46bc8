package com.zoho.log360.casb.crps.modifiers.response.mods.header;

import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.modifiers.url.ProxifySource;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.util.AsciiString;

import java.util.List;

/**
 * Holds a statically defined list of headers that need rewriting in HTTP responses.
 * <p>
 * These headers, such as {@code Location} and {@code Set-Cookie}, require proxification
 * to ensure correct redirection and cookie handling.
 */
public class ProxifiableHeaders {

    /**
     * Holds constants only and is never instantiated.
     */
    private ProxifiableHeaders() {}

    /**
     * Immutable; order here is the order HeaderModder rewrites them. Each type picks the rewrite
     * rule for that header. CONTENT_SECURITY_POLICY is also matched by name in HeaderModder and
     * merged into one value.
     */
    public static final List<ProxifySource<AsciiString>> HEADERS = List.of(
            new ProxifySource<>(HttpHeaderNames.LOCATION, ProxifyType.LINK),
            new ProxifySource<>(ExtendedHttpHeaderNames.REFRESH, ProxifyType.LINK),
            new ProxifySource<>(ExtendedHttpHeaderNames.LINK, ProxifyType.LINK_HEADER),
            new ProxifySource<>(HttpHeaderNames.CONTENT_SECURITY_POLICY, ProxifyType.CSP),
            new ProxifySource<>(HttpHeaderNames.SET_COOKIE, ProxifyType.SET_COOKIE),
            new ProxifySource<>(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, ProxifyType.CORS),
            new ProxifySource<>(ExtendedHttpHeaderNames.REPORT_TO, ProxifyType.REPORT_TO)
    );
}
