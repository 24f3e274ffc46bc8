/*
 * Reads and writes zrpOrgCookie, whose value is a JWE that JweManager makes from the OrgCookie's
 * JSON. Parsing uses Netty's strict decoder to find the first cookie of that name in a Cookie
 * header. It passes the value to verify, whose result is read directly as JSON. extractCookie is
 * public, so callers can obtain the raw cookie without decrypting it.
 */
package com.zoho.log360.casb.crps.entities.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.log360.casb.crps.auth.JweManager;
import com.zoho.log360.casb.crps.entities.OrgCookie;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.util.Collections;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import okhttp3.Cookie;

@AllArgsConstructor
public class OrgCookieSerializer {

    public static final String ZRP_ORG_COOKIE = "zrpOrgCookie";

    private final JweManager jweManager;
    private final String domain;

    public Optional<OrgCookie> deserialize(String cookieHeader) {
        return extractCookie(cookieHeader).map(this::deserialize);
    }

    public String serialize(OrgCookie cookie) throws JsonProcessingException {
        // Marked secure and httpOnly for the configured domain, with SameSite=None appended to the
        // string okhttp renders.
        return new Cookie.Builder()
                .name(ZRP_ORG_COOKIE)
                .domain(domain)
                .value(jweManager.create(JacksonUtil.getWriter().writeValueAsString(cookie)))
                .secure()
                .httpOnly()
                .build() + "; SameSite=None";
    }

    @SneakyThrows
    public OrgCookie deserialize(io.netty.handler.codec.http.cookie.Cookie cookie) {
        // verify returns the decrypted payload, which is read as JSON text.
        var jwtPayload = jweManager.verify(cookie.value());
        return JacksonUtil.getReader().readValue(jwtPayload, OrgCookie.class);
    }

    public Optional<io.netty.handler.codec.http.cookie.Cookie> extractCookie(String cookieHeader) {
        // A null header becomes an empty set, so the result is an empty Optional.
        var cookies = Optional.ofNullable(cookieHeader).map(ServerCookieDecoder.STRICT::decode).orElseGet(Collections::emptySet);
        return cookies.stream()
                .filter(cookie -> ZRP_ORG_COOKIE.equals(cookie.name()))
                .findFirst();
    }
}
