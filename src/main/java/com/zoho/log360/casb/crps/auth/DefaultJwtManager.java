/*
 * Issues and checks RS256 JWTs with the auth0 library: create stamps issuer CRPS on the given
 * payload and signs it, and verify passes the token to the prebuilt verifier, which returns it
 * decoded or throws.
 */
package com.zoho.log360.casb.crps.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DefaultJwtManager implements JwtManager {

	private static final String ISSUER = "CRPS";

	private final JWTVerifier verifier;
	private final Algorithm algorithm;

	@Override
	public String create(String payload) {
		return JWT.create().withIssuer(ISSUER).withPayload(payload).sign(algorithm);

	}

	@Override
	public DecodedJWT verify(String token) {
		return verifier.verify(token);
	}

}
