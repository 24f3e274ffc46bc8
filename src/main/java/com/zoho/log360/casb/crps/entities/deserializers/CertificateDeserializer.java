/*
 * Jackson deserializer that turns a JSON string of Base64-encoded certificate bytes into an
 * X509Certificate through the X.509 CertificateFactory, mapping an empty string to null.
 */
package com.zoho.log360.casb.crps.entities.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import lombok.SneakyThrows;

public class CertificateDeserializer extends StdDeserializer<X509Certificate> {

    private static final long serialVersionUID = 1L;
    private static final String CERT_TYPE = "X.509";

    protected CertificateDeserializer() {
        this(null);
    }

    protected CertificateDeserializer(Class<X509Certificate> vc) {
        super(vc);
    }

    @Override
    @SneakyThrows
    public X509Certificate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        try {
            String certText = p.getText();
            if (certText.isEmpty()) return null;
            // The basic Base64 decoder rejects line breaks and URL-safe characters, throwing
            // IllegalArgumentException.
            var certInStream = new ByteArrayInputStream(Base64.getDecoder().decode(certText));
            var certFactory = CertificateFactory.getInstance(CERT_TYPE);
            return (X509Certificate) certFactory.generateCertificate(certInStream);
        } catch (CertificateException e) {
            // CertificateException is checked and the method declares only IOException, so
            // @SneakyThrows lets it escape unchanged.
            throw e;
        }
    }
}
