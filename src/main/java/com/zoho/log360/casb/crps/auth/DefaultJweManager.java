/*
 * Wraps a string in a token that is signed and then encrypted, and unwraps it again. create puts
 * the payload in a claim and signs it RS256 with the private key. It then encrypts the signed JWT
 * with RSA-OAEP-256 and A256GCM under the public key. verify reverses those steps with the same
 * key pair, so only holders of these keys can read or mint tokens.
 */
package com.zoho.log360.casb.crps.auth;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
public class DefaultJweManager implements JweManager{

    private static final String ISSUER = "CRPS";
    private static final String CLAIM_KEY = "payload";

    private final RSADecrypter rsaDecrypter;
    private final RSAEncrypter rsaEncrypter;
    private final RSASSASigner rsassaSigner;

    @Override
    @SneakyThrows
    public String create(String payload) {
        var claims = new JWTClaimsSet.Builder()
                .issuer(ISSUER).claim(CLAIM_KEY, payload)
                .build();

        var signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
        // Signing has to come first, because the JWE payload carries the serialized signed JWT.
        signedJWT.sign(rsassaSigner);

        // The "JWT" content type marks the encrypted content as a nested JWT.
        var jweObject = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).contentType("JWT").build(),
                new Payload(signedJWT));
        jweObject.encrypt(rsaEncrypter);

        return jweObject.serialize();
    }

    @Override
    @SneakyThrows
    public String verify(String token) {
            var receivedJwe = JWEObject.parse(token);
            receivedJwe.decrypt(rsaDecrypter);
            var signedJwt = receivedJwe.getPayload().toSignedJWT();
            // The check uses the encrypter's public key, so a token signed by any other key fails
            // here. Content that is not a signed JWT also fails.
            if (signedJwt == null || !signedJwt.verify(new RSASSAVerifier(rsaEncrypter.getPublicKey()))) {
                throw new JOSEException("Invalid token signature");
            }
            var receivedClaims = signedJwt.getJWTClaimsSet();

            // A token without the payload claim gets null from getClaim, and this line then
            // throws.
            return receivedClaims.getClaim(CLAIM_KEY).toString();
    }

}
