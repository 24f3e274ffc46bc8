/*
 * Contract for issuing and verifying signed JWTs, with a factory that derives RS256 signing and
 * verification from a single keystore entry's key pair.
 */
package com.zoho.log360.casb.crps.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public interface JwtManager {

	String create(String payload);

	DecodedJWT verify(String token);

	static DefaultJwtManager create(KeyStore.PrivateKeyEntry keyEntry) {
		var privateKey = keyEntry.getPrivateKey();
		var publicKey = keyEntry.getCertificate().getPublicKey();
		// Both casts need RSA keys. One Algorithm does the signing in create and the checking in
		// the verifier.
		var algorithm = Algorithm.RSA256((RSAPublicKey) publicKey, (RSAPrivateKey) privateKey);
		// No claim requirements are added, so verify does not enforce the issuer that create sets.
		var verifier = JWT.require(algorithm).build();

		return new DefaultJwtManager(verifier, algorithm);
	}
}
