/*
 * Supplies the SAML tests with throwaway signing credentials and Response messages shaped like an
 * identity provider's. Credential.create makes an RSA key pair and a self-signed certificate.
 * idpResponse builds an Assertion, has SignerSamlXml sign it with such a credential, then wraps
 * the signed Assertion in a Response that has no signature of its own and whose Destination equals
 * the Assertion's Recipient. SignerSamlXml takes and returns Base64, so base64 and decode convert
 * UTF-8 XML text on both sides of that call.
 */
package com.zoho.log360.casb.crps.saml;

import com.zoho.log360.casb.crps.saml.signer.SignerSamlXml;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates and SAML messages for the SAML tests.
 */
public final class SamlFixtures {

    /**
     * Pairs a private key with the certificate carrying its public key: tests sign with key and
     * verify with the certificate's public key.
     */
    public record Credential(PrivateKey key, X509Certificate cert) {
        /** A fresh RSA key pair with a self-signed certificate. */
        @SneakyThrows
        public static Credential create() {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // The same X500Name is used as both subject and issuer, which is what makes the
            // certificate self-signed; its serial number is 1.
            X500Name name = new X500Name("CN=saml-test");
            // Valid from now for 86,400,000 ms, that is one day, and signed with SHA256withRSA by
            // the pair's own private key. The resulting holder is then converted to a JCA
            // X509Certificate.
            var holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                    new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
            return new Credential(pair.getPrivate(), new JcaX509CertificateConverter().getCertificate(holder));
        }
    }

    /**
     * Used both as the SubjectConfirmationData Recipient and as the Response Destination, so a
     * test that rewrites them can see both values change.
     */
    public static final String IDP_ACS = "https://proxy.example.com/saml/sp/acs/cfg1";

    /** A Response whose Assertion for {@code nameId} is signed by {@code idp}, as an identity provider sends it. */
    @SneakyThrows
    public static String idpResponse(Credential idp, String nameId) {
        // The backslash at each line end joins this text block into a single line, so the
        // Assertion is signed with no newlines between its elements.
        String assertion = """
                <saml:Assertion xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_a1" Version="2.0" IssueInstant="2026-12-17T00:00:00Z">\
                <saml:Issuer>https://idp.example.com</saml:Issuer>\
                <saml:Subject><saml:NameID>%s</saml:NameID>\
                <saml:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer">\
                <saml:SubjectConfirmationData Recipient="%s"/></saml:SubjectConfirmation></saml:Subject>\
                </saml:Assertion>""".formatted(nameId, IDP_ACS);
        // Only the Assertion is signed, before the Response wrapper exists. The text is
        // Base64-encoded for the signer and its Base64 output is decoded back to XML.
        String signedAssertion = decode(new SignerSamlXml(idp.key(), idp.cert()).signResponse(base64(assertion)));
        // Unlike the Assertion, this block keeps its newlines and indentation, apart from the one
        // continuation inside the root tag.
        return """
                <samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" \
                ID="_r1" Version="2.0" IssueInstant="2026-12-17T00:00:00Z" Destination="%s">
                  <saml:Issuer>https://idp.example.com</saml:Issuer>
                  <samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status>
                  %s
                </samlp:Response>""".formatted(IDP_ACS, signedAssertion);
    }

    /**
     * UTF-8 bytes in standard Base64, the form SamlDocument.create and SignerSamlXml receive in
     * these tests.
     */
    public static String base64(String xml) {
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inverse of base64; the JDK decoder throws IllegalArgumentException on text that is not valid
     * Base64.
     */
    public static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private SamlFixtures() {
    }
}
