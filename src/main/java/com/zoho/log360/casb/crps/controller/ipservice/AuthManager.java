/*
 * Keeps one signed JWT for calls to the IP service and hands out the same token until it expires.
 * getJWTToken builds a new token only when none exists yet or the current time has passed the
 * stored expiry; createJWTToken then sets both static fields together. The token's subject is the
 * configured service name, and it is signed with a key decoded from the base64 secret in the IP
 * service properties.
 */
package com.zoho.log360.casb.crps.controller.ipservice;

import com.zoho.log360.casb.crps.config.props.L3CProps;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.security.Key;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

public class AuthManager {
    private static long tokenValidUpto;
    private static String jwtToken;

    private static final String JWT_SECRET = ControllerProps.props().jwtSecret();
    /**
     * Decoded and built once, when the class loads; jjwt's Keys.hmacShaKeyFor rejects keys too
     * short for HMAC-SHA, so a bad secret fails class initialization.
     */
    private static final Key JWT_SECRET_KEY = Keys.hmacShaKeyFor(Decoders.BASE64.decode(JWT_SECRET));
    private static final String JWT_SUBJECT = L3CProps.props().serviceName();

    public static synchronized String getJWTToken() {
        // The method is synchronized so that jwtToken and tokenValidUpto are always read and
        // replaced as a pair.
        if (Objects.isNull(jwtToken) || System.currentTimeMillis() > tokenValidUpto) {
            createJWTToken();
        }
        return jwtToken;
    }

    private static void createJWTToken() {
        // Tokens last one day; tokenValidUpto copies this same instant so the local refresh check
        // matches the token's exp claim.
        Instant expirationTime = Instant.now().plus(Duration.of(1, ChronoUnit.DAYS));
        jwtToken = Jwts.builder()
                .subject(JWT_SUBJECT)
                .signWith(JWT_SECRET_KEY)
                .expiration(Date.from(expirationTime))
                .compact();
        tokenValidUpto = expirationTime.toEpochMilli();
    }
}
