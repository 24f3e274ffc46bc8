/*
 * Converts a GlobalCookie to and from a cookie whose value is a JWT that JwtManager makes from the
 * GlobalCookie's JSON. Reading parses a Cookie header with Netty's strict decoder and takes the
 * first cookie named zrpGlobalCookie. It then verifies the value, Base64-decodes the payload and
 * binds it with Jackson. Writing builds a secure cookie for the configured domain with okhttp.
 */
package com.zoho.log360.casb.crps.entities.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.log360.casb.crps.auth.JwtManager;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.util.CharsetUtil;

import java.util.Base64;
import java.util.Collections;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

@AllArgsConstructor
public class GlobalCookieSerializer {

    public static final String ZRP_GLOBAL_COOKIE = "zrpGlobalCookie";

    private final JwtManager jwtManager;
    private final String domain;

    public Optional<GlobalCookie> deserialize(String cookieHeader) {
        // A null header becomes an empty set, so the result is an empty Optional rather than an
        // exception.
        var cookies = Optional.ofNullable(cookieHeader).map(ServerCookieDecoder.STRICT::decode).orElseGet(Collections::emptySet);
        return cookies.stream()
                .filter(cookie -> ZRP_GLOBAL_COOKIE.equals(cookie.name()))
                .findFirst()
                .map(this::deserialize);
    }

    public String serialize(GlobalCookie cookie) throws JsonProcessingException {
        // Unlike the org cookie, this one is not httpOnly; SameSite=None is appended to okhttp's
        // rendered string.
        return new okhttp3.Cookie.Builder()
                .name(ZRP_GLOBAL_COOKIE)
                .domain(domain)
                .value(jwtManager.create(JacksonUtil.getWriter().writeValueAsString(cookie)))
                .secure()
                .build() + "; SameSite=None";
    }

    @SneakyThrows
    private GlobalCookie deserialize(io.netty.handler.codec.http.cookie.Cookie cookie) {
        String jwtToken = jwtManager.verify(cookie.value()).getPayload();
        // The payload is Base64-decoded into UTF-8 JSON before Jackson reads it; checked
        // exceptions from verify or readValue pass through @SneakyThrows.
        var jwtPayload = new String(Base64.getDecoder().decode(jwtToken), CharsetUtil.UTF_8);
        return JacksonUtil.getReader().readValue(jwtPayload, GlobalCookie.class);
    }
}
