package com.zoho.log360.casb.crps.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.saml.SamlFixtures.Credential;
import com.zoho.log360.casb.crps.saml.signer.SignerSamlXml;
import com.zoho.log360.casb.crps.saml.validator.SamlValidator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SamlModifierTest {

    private static final String ACS = "https://app.example.com/sso/acs";

    /** What the SP login route does with an allowed Response: rewrite, strip, sign again with the org's key. */
    @Test
    void responseIsRewrittenAndSignedAgain() throws Exception {
        Credential idp = Credential.create();
        Credential org = Credential.create();
        SamlDocument incoming = SamlDocument.create(SamlFixtures.base64(SamlFixtures.idpResponse(idp, "alice@example.com")), false);

        SamlDocument modified = new SamlModifier(incoming).alterDestination(ACS).alterRecipient(ACS).removeSignatures().result();
        assertTrue(modified.isNotSigned());

        SamlDocument signed = SamlDocument.create(new SignerSamlXml(org.key(), org.cert()).signResponse(modified.toString()), false);
        assertTrue(new SamlValidator(signed, org.cert().getPublicKey()).validate());

        Element root = signed.document().getDocumentElement();
        assertEquals(ACS, root.getAttribute("Destination"));
        assertEquals(ACS, ((Element) signed.elements("SubjectConfirmationData").item(0)).getAttribute("Recipient"));
        assertEquals(1, signed.signatures().getLength());
        assertEquals(root, signed.parentOf(signed.firstSignature()));
        assertEquals("Issuer", signed.firstSignature().getPreviousSibling().getLocalName());
    }

    /** What the IdP login route does with an AuthnRequest sent by GET (HTTP-Redirect binding). */
    @Test
    void authnRequestFromGetHasItsAcsUrlRewritten() throws Exception {
        String request = """
                <samlp:AuthnRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" ID="_q1" Version="2.0" \
                IssueInstant="2026-12-17T00:00:00Z" AssertionConsumerServiceURL="%s">\
                <saml:Issuer xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion">https://app.example.com</saml:Issuer>\
                </samlp:AuthnRequest>""".formatted(ACS);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (var out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }

        SamlDocument samlDoc = SamlDocument.create(Base64.getEncoder().encodeToString(deflated.toByteArray()), true);
        String posted = new SamlModifier(samlDoc).alterAcsUrl(SamlFixtures.IDP_ACS).removeSignatures().result().toString();

        Element root = SamlDocument.create(posted, false).document().getDocumentElement();
        assertEquals("AuthnRequest", root.getLocalName());
        assertEquals(SamlFixtures.IDP_ACS, root.getAttribute("AssertionConsumerServiceURL"));
    }
}
