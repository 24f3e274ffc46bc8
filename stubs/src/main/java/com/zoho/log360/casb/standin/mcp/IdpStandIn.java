// Stands in for the identity provider of an MCP gateway (an OAuth authorization server; not
// rebuilt): serves its JWKS, mints access tokens at POST /token for the claims it is given (sub,
// aud, tid, email, ...; expires_in seconds, default 3600), RS256 JWTs signed by a key made at start,
// or with type=opaque opaque tokens, which it describes at introspection (RFC 7662) and userinfo.
// Its issuer and endpoints are the IdP's entry in resources/properties/idp-registry.json; it binds
// 127.0.0.1 on the port of the entry's JWKS URL.
package com.zoho.log360.casb.standin.mcp;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.log360.casb.standin.StandInServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class IdpStandIn {

    private final String issuer;
    private final RSAKey key;
    private final Map<String, JWTClaimsSet> opaqueTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public IdpStandIn(String idpId) throws Exception {
        JSONObject idp = new JSONObject(Files.readString(Path.of(StandInServer.SETTINGS_DIR + "idp-registry.json")))
                .getJSONObject("idps").getJSONObject(idpId);
        issuer = idp.getString("issuer");
        key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        URI jwks = URI.create(idp.getString("jwksUri"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", jwks.getPort()), 0);
        route(jwks.getPath(), exchange -> StandInServer.json(exchange, 200, new JWKSet(key.toPublicJWK())));
        route("/token", this::token);
        route(URI.create(idp.getString("introspectionEndpoint")).getPath(), exchange -> {
            // Only opaque tokens are kept, so a JWT minted here introspects as inactive, while an
            // RFC 7662 endpoint reports any live token it issued as active. Callers here also need
            // no authorization of their own.
            JWTClaimsSet claims = opaque(StandInServer.query(McpStandIns.body(exchange)).get("token"));
            StandInServer.json(exchange, 200, claims == null ? new JSONObject().put("active", false)
                    : new JSONObject(claims.toJSONObject()).put("active", true));
        });
        route(URI.create(idp.getString("userinfoEndpoint")).getPath(), exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JWTClaimsSet claims = authorization == null ? null : opaque(authorization.replaceFirst("^Bearer ", ""));
            if (claims == null) {
                StandInServer.reply(exchange, 401, null, new byte[0]);
            } else {
                StandInServer.json(exchange, 200, new JSONObject(claims.toJSONObject()));
            }
        });
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (Exception e) {
                StandInServer.json(exchange, 400, new JSONObject().put("error", "invalid_request")
                        .put("error_description", String.valueOf(e)));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Mints a token for the posted claims. */
    private void token(HttpExchange exchange) throws Exception {
        // Every posted field except type and expires_in becomes a claim. There is no grant_type,
        // client authentication or user check, unlike an RFC 6749 token endpoint, which requires a
        // grant_type.
        Map<String, String> form = StandInServer.query(McpStandIns.body(exchange));
        long ttl = Long.parseLong(form.getOrDefault("expires_in", "3600"));
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer).jwtID(UUID.randomUUID().toString())
                .issueTime(new Date(now)).expirationTime(new Date(now + ttl * 1000));
        form.forEach((name, value) -> {
            if (!name.equals("type") && !name.equals("expires_in")) {
                claims.claim(name, value);
            }
        });
        String token;
        if ("opaque".equals(form.get("type"))) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            opaqueTokens.put(token, claims.build());
        } else {
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID())
                    .type(JOSEObjectType.JWT).build(), claims.build());
            jwt.sign(new RSASSASigner(key));
            token = jwt.serialize();
        }
        StandInServer.json(exchange, 200, new JSONObject().put("access_token", token)
                .put("token_type", "Bearer").put("expires_in", ttl));
    }

    /** The claims of a live opaque token, else null. */
    private JWTClaimsSet opaque(String token) {
        JWTClaimsSet claims = token == null ? null : opaqueTokens.get(token);
        return claims != null && claims.getExpirationTime().after(new Date()) ? claims : null;
    }
}
