/*
 * Runs a Response signed by an identity provider through SamlModifier, then signs it again with a
 * second credential, as the SP login route would. The modifier chain rewrites Destination and
 * Recipient, strips every signature and yields a new SamlDocument from result(), which must read
 * as unsigned before the new signature is added. The test then checks the new signature, both
 * rewritten values and where the single signature sits.
 */
package com.zoho.log360.casb.crps.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.saml.SamlFixtures.Credential;
import com.zoho.log360.casb.crps.saml.signer.SignerSamlXml;
import com.zoho.log360.casb.crps.saml.validator.SamlValidator;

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

        // modified.toString() goes straight into signResponse, which receives Base64 elsewhere, so
        // toString is expected to give the document in that encoded form.
        SamlDocument signed = SamlDocument.create(new SignerSamlXml(org.key(), org.cert()).signResponse(modified.toString()), false);
        // Validating with the org's public key rather than the identity provider's shows that the
        // new signature replaced the old one.
        assertTrue(new SamlValidator(signed, org.cert().getPublicKey()).validate());

        Element root = signed.document().getDocumentElement();
        assertEquals(ACS, root.getAttribute("Destination"));
        assertEquals(ACS, ((Element) signed.elements("SubjectConfirmationData").item(0)).getAttribute("Recipient"));
        // Exactly one signature is left, directly under the root and immediately after Issuer.
        assertEquals(1, signed.signatures().getLength());
        assertEquals(root, signed.parentOf(signed.firstSignature()));
        assertEquals("Issuer", signed.firstSignature().getPreviousSibling().getLocalName());
    }
}
