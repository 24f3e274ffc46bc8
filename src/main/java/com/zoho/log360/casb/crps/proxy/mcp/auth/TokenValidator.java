package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.zoho.log360.casb.crps.proxy.mcp.auth.IdpRegistry.IdpConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bearer tokens of an MCP gateway, checked against the gateway's IdP ({@code idp-registry.json}).
 *
 * <ul>
 *   <li>A JWT must be signed by a key of the IdP's JWKS ({@code jwksUri}), carry the IdP's issuer
 *   (when one is set), the expected audience, a valid exp/nbf, and, when the control plane lists
 *   tenants for the IdP ({@link IdpTenantRegistry}), a {@code tid} claim among them.</li>
 *   <li>Any other token is opaque: it is valid when the IdP's introspection endpoint says it is
 *   active, or, without one, when the userinfo endpoint accepts it.</li>
 * </ul>
 */
public final class TokenValidator {

    private static final Logger log = LoggerFactory.getLogger(TokenValidator.class);

    /** Claim that carries the caller's tenant, matched against the IdP's allowed tenants. */
    private static final String TENANT_CLAIM = "tid";

    private static final Set<JWSAlgorithm> ALGORITHMS = new HashSet<>();
    static {
        ALGORITHMS.addAll(JWSAlgorithm.Family.RSA);
        ALGORITHMS.addAll(JWSAlgorithm.Family.EC);
    }

    /** One cached, rate-limited key source per JWKS URL. */
    private static final Map<String, JWKSource<SecurityContext>> JWKS = new ConcurrentHashMap<>();

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private TokenValidator() {
    }

    public enum Shape { JWT, OPAQUE, NONE }

    /** What a bearer says about its caller, read without verifying it (for the audit). */
    public record AuthInfo(Shape shape, String sub, String principalId, String name, String iss) { }

    /** Result of {@link #validate}: the claims are those of a valid token, else null. */
    public record Validation(boolean valid, JWTClaimsSet claims) {
        static final Validation INVALID = new Validation(false, null);
    }

    /**
     * Reads the caller from the token: the claims of a JWT as they stand, those of an opaque
     * token from the IdP (when one is given). {@code principalClaim} names the claim that
     * identifies the principal; without it the subject does.
     */
    public static AuthInfo extract(String token, IdpConfig idp, String principalClaim) {
        if (token == null || token.isBlank()) {
            return new AuthInfo(Shape.NONE, null, null, null, null);
        }
        JWT jwt = parseJwt(token);
        Shape shape = jwt != null ? Shape.JWT : Shape.OPAQUE;
        JWTClaimsSet claims = null;
        try {
            claims = jwt != null ? jwt.getJWTClaimsSet() : opaqueClaims(token, idp);
        } catch (Exception e) {
            log.debug("Could not read the claims of a {} token: {}", shape, e.getMessage());
        }
        if (claims == null) {
            return new AuthInfo(shape, null, null, null, null);
        }
        String sub = claims.getSubject();
        String principalId = principalClaim == null || principalClaim.isBlank()
                ? sub : stringClaim(claims, principalClaim);
        return new AuthInfo(shape, sub, principalId, stringClaim(claims, "name"), claims.getIssuer());
    }

    /**
     * Validates the token for the given resource (the audience it must be issued for).
     */
    public static Validation validate(String token, IdpConfig idp, String resource) {
        if (token == null || token.isBlank() || idp == null) {
            return Validation.INVALID;
        }
        try {
            JWT jwt = parseJwt(token);
            JWTClaimsSet claims = jwt != null
                    ? verifyJwt(jwt, idp, resource)
                    : opaqueClaims(token, idp);
            if (claims == null || !tenantAllowed(claims, idp)) {
                return Validation.INVALID;
            }
            return new Validation(true, claims);
        } catch (Exception e) {
            log.info("Token refused for IdP '{}': {}", idp.id(), e.getMessage());
            return Validation.INVALID;
        }
    }

    private static JWT parseJwt(String token) {
        try {
            return JWTParser.parse(token);
        } catch (ParseException e) {
            return null;
        }
    }

    private static JWTClaimsSet verifyJwt(JWT jwt, IdpConfig idp, String resource) throws Exception {
        if (!(jwt instanceof SignedJWT signed)) {
            throw new IllegalArgumentException("unsigned or encrypted JWT");
        }
        if (idp.jwksUri() == null || idp.jwksUri().isBlank()) {
            throw new IllegalStateException("no jwksUri for the IdP");
        }
        JWKSource<SecurityContext> keys = JWKS.computeIfAbsent(idp.jwksUri(), uri -> {
            try {
                return JWKSourceBuilder.create(URI.create(uri).toURL()).build();
            } catch (Exception e) {
                throw new IllegalArgumentException("bad jwksUri " + uri, e);
            }
        });
        DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        // Access tokens may be typed "at+jwt" (RFC 9068) as well as "JWT" or untyped.
        processor.setJWSTypeVerifier(new DefaultJOSEObjectTypeVerifier<>(
                JOSEObjectType.JWT, new JOSEObjectType("at+jwt"), null));
        processor.setJWSKeySelector(new JWSVerificationKeySelector<>(ALGORITHMS, keys));
        JWTClaimsSet exact = idp.issuer() == null || idp.issuer().isBlank()
                ? new JWTClaimsSet.Builder().build()
                : new JWTClaimsSet.Builder().issuer(idp.issuer()).build();
        processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
                resource, exact, Set.of("exp")));
        return processor.process(signed, null);
    }

    /**
     * The claims the IdP reports for an opaque token: introspection (RFC 7662) when the IdP has
     * an endpoint for it, else userinfo. Null when the token is not active or not accepted.
     */
    private static JWTClaimsSet opaqueClaims(String token, IdpConfig idp) throws Exception {
        if (idp == null) return null;
        HttpRequest request;
        boolean introspection = idp.introspectionEndpoint() != null && !idp.introspectionEndpoint().isBlank();
        if (introspection) {
            request = HttpRequest.newBuilder(URI.create(idp.introspectionEndpoint()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                                    + "&token_type_hint=access_token"))
                    .build();
        } else if (idp.userinfoEndpoint() != null && !idp.userinfoEndpoint().isBlank()) {
            request = HttpRequest.newBuilder(URI.create(idp.userinfoEndpoint()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } else {
            return null;
        }
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) return null;
        Map<String, Object> body = JSONObjectUtils.parse(response.body());
        if (introspection && !Boolean.TRUE.equals(body.get("active"))) return null;
        return JWTClaimsSet.parse(body);
    }

    private static boolean tenantAllowed(JWTClaimsSet claims, IdpConfig idp) {
        Set<String> tenants = IdpTenantRegistry.tenantsFor(idp.id());
        if (tenants.isEmpty()) return true;
        String tenant = stringClaim(claims, TENANT_CLAIM);
        if (tenant != null && tenants.contains(tenant)) return true;
        log.info("Token tenant '{}' not allowed for IdP '{}'", tenant, idp.id());
        return false;
    }

    private static String stringClaim(JWTClaimsSet claims, String name) {
        Object v = claims.getClaim(name);
        return v == null ? null : v.toString();
    }
}
