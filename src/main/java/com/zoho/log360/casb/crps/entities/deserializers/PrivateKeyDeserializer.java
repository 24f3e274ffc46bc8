/*
 * Jackson deserializer that decodes a Base64 JSON string into PKCS#8 bytes and builds an RSA
 * PrivateKey from them with KeyFactory.
 */
package com.zoho.log360.casb.crps.entities.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import lombok.SneakyThrows;

public class PrivateKeyDeserializer extends StdDeserializer<PrivateKey> {

    private static final long serialVersionUID = 1L;
    private static final String ALGORITHM = "RSA";

    protected PrivateKeyDeserializer() {
        this(null);
    }

    protected PrivateKeyDeserializer(Class<PrivateKey> vc) {
        super(vc);
    }

    @Override
    @SneakyThrows
    public PrivateKey deserialize(JsonParser p, DeserializationContext ctxt) {
        try {
            // Unlike the certificate deserializer, empty text is not mapped to null; it decodes to
            // no bytes and key generation fails.
            byte[] keyBytes = Base64.getDecoder().decode(p.getText());
            var keyFactory = KeyFactory.getInstance(ALGORITHM);
            // A key encoded in a format other than PKCS#8 fails in generatePrivate with
            // InvalidKeySpecException.
            var keySpec = new PKCS8EncodedKeySpec(keyBytes);
            return keyFactory.generatePrivate(keySpec);
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            // The method declares no checked exceptions, so @SneakyThrows lets these propagate
            // unchanged to Jackson.
            throw e;
        }
    }
}
