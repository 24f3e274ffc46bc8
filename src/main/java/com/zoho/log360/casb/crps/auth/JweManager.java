/*
 * Contract for creating and reading nested signed-and-encrypted tokens. Its factory builds the
 * default implementation from one keystore entry: the private key decrypts and signs, and the
 * certificate's public key encrypts and verifies.
 */
package com.zoho.log360.casb.crps.auth;

import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;

public interface JweManager {

    String create(String payload);

    String verify(String token);

    static DefaultJweManager create(KeyStore.PrivateKeyEntry keyEntry) {
        var privateKey = keyEntry.getPrivateKey();
        var publicKey = keyEntry.getCertificate().getPublicKey();
        
        // The cast needs an RSA certificate key; any other key type fails with ClassCastException.
        return  new DefaultJweManager(new RSADecrypter(privateKey), new RSAEncrypter((RSAPublicKey) publicKey),
                                            new RSASSASigner(privateKey));
    }
}
