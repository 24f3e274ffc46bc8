/*
 * Checks TokenValidator against a small identity provider built on the JDK HttpServer. One
 * endpoint serves the public half of a freshly generated RSA key as a JWKS. The other answers
 * introspection as active for one opaque token only. JWTs are signed in the test with that key or
 * a foreign one, with a chosen audience, expiry and tenant claim; validate() must accept only the
 * matching combination, and extract() must report the principal, shape and issuer. The IdP's
 * tenant list is static state in IdpTenantRegistry, so it is set before the tests and cleared
 * after them.
 */
package com.zoho.log360.casb.crps.proxy.mcp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.zoho.log360.casb.crps.proxy.mcp.auth.IdpRegistry.IdpConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A test IdP on 127.0.0.1:18801 serves the JWKS and an introspection endpoint. */
class TokenValidatorTest {

    private static final String ISSUER = "https://idp.test";
    private static final String RESOURCE = "https://gw.test/sales/mcp";
    private static HttpServer idpServer;
    private static RSAKey key;
    private static IdpConfig idp;

    @BeforeAll
    static void startIdp() throws Exception {
        // Generated on each run, so the only key the JWKS offers is the one these tokens are
        // signed with.
        key = new RSAKeyGenerator(2048).keyID("k1").generate();
        idpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18801), 0);
        idpServer.createContext("/jwks", ex -> reply(ex, new JWKSet(key.toPublicJWK()).toString()));
        // Reads the whole form body and answers active only when it contains the good opaque
        // token; every other token gets active false.
        idpServer.createContext("/introspect", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(ex, form.contains("token=opaque-good")
                    ? "{\"active\":true,\"sub\":\"carol\",\"iss\":\"" + ISSUER + "\"}"
                    : "{\"active\":false}");
        });
        idpServer.start();
        // Points the config at the two endpoints of the server just started; its id is the key
        // under which the tenant registry below lists this IdP.
        idp = new IdpConfig("idp1", "Test IdP", ISSUER, "http://127.0.0.1:18801/jwks", "", "",
                "http://127.0.0.1:18801/introspect", List.of());
        // Only one tenant is listed for this IdP, and the foreign-tenant case depends on that.
        IdpTenantRegistry.replaceAll(Map.of("idp1", Set.of("tenant-a")));
    }

    @AfterAll
    static void stopIdp() {
        // Cleared so this IdP's tenant mapping does not reach later test classes in the same JVM.
        IdpTenantRegistry.replaceAll(Map.of());
        idpServer.stop(0);
    }

    /**
     * The length passed to sendResponseHeaders is the byte count, so the declared body size is
     * exact even for non-ASCII text.
     */
    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * expInSecs is added to the current time: 300 gives a token valid for five more minutes, and
     * -600 gives one that expired ten minutes ago. The key id in the header is copied from the
     * signer.
     */
    private static String token(RSAKey signer, String aud, long expInSecs, String tenant) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject("alice").issuer(ISSUER).audience(aud).claim("tid", tenant).claim("email", "alice@x.test")
                .expirationTime(new Date(System.currentTimeMillis() + expInSecs * 1000))
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signer.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(signer));
        return jwt.serialize();
    }

    @Test
    void acceptsJwtSignedByTheIdpsKey() throws Exception {
        String jwt = token(key, RESOURCE, 300, "tenant-a");
        TokenValidator.Validation v = TokenValidator.validate(jwt, idp, RESOURCE);
        assertTrue(v.valid());
        assertEquals("alice", v.claims().getSubject());

        // The third argument names the claim used as the principal id, so the email is reported
        // rather than the subject.
        TokenValidator.AuthInfo info = TokenValidator.extract(jwt, idp, "email");
        assertEquals(TokenValidator.Shape.JWT, info.shape());
        assertEquals("alice@x.test", info.principalId());
        assertEquals(ISSUER, info.iss());
    }

    @Test
    void refusesWrongAudienceExpiredForeignTenantAndUnknownKey() throws Exception {
        // Each assertion changes one thing from the accepted token: the audience, the expiry, the
        // tenant, and then the signing key.
        assertFalse(TokenValidator.validate(token(key, "https://other.test/mcp", 300, "tenant-a"), idp, RESOURCE).valid());
        assertFalse(TokenValidator.validate(token(key, RESOURCE, -600, "tenant-a"), idp, RESOURCE).valid());
        assertFalse(TokenValidator.validate(token(key, RESOURCE, 300, "tenant-b"), idp, RESOURCE).valid());
        // The foreign key carries the same key id as the IdP's key, so a key is found for it and
        // only the signature check can refuse the token.
        RSAKey stranger = new RSAKeyGenerator(2048).keyID("k1").generate();
        assertFalse(TokenValidator.validate(token(stranger, RESOURCE, 300, "tenant-a"), idp, RESOURCE).valid());
    }

    @Test
    void opaqueTokenIsValidOnlyWhenIntrospectionSaysActive() {
        // The registry is emptied for this test and restored in finally, so later tests still see
        // the tenant mapping even if an assertion fails.
        IdpTenantRegistry.replaceAll(Map.of());
        try {
            TokenValidator.Validation v = TokenValidator.validate("opaque-good", idp, RESOURCE);
            assertTrue(v.valid());
            // The subject comes from the introspection reply; the opaque string itself carries no
            // claims.
            assertEquals("carol", TokenValidator.extract("opaque-good", idp, null).sub());
            assertFalse(TokenValidator.validate("opaque-bad", idp, RESOURCE).valid());
        } finally {
            IdpTenantRegistry.replaceAll(Map.of("idp1", Set.of("tenant-a")));
        }
    }
}
