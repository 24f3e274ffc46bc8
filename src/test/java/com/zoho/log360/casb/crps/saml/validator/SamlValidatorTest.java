/*
 * Checks SamlValidator against Responses built by SamlFixtures with a per-instance credential. A
 * genuine Response validates, a tampered one makes validate() return false, and one with the
 * signature cut out makes it throw NoSignatureException instead of returning false.
 */
package com.zoho.log360.casb.crps.saml.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.saml.SamlDocument;
import com.zoho.log360.casb.crps.saml.SamlFixtures;
import com.zoho.log360.casb.crps.saml.SamlFixtures.Credential;

import org.junit.jupiter.api.Test;

class SamlValidatorTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test signs with its
     * own key pair.
     */
    private final Credential idp = Credential.create();

    @Test
    void signedResponsePassesAndChangedNameIdFails() {
        String response = SamlFixtures.idpResponse(idp, "alice@example.com");

        SamlDocument samlDoc = SamlDocument.create(SamlFixtures.base64(response), false);
        assertEquals("alice@example.com", samlDoc.nameId());
        assertTrue(new SamlValidator(samlDoc, idp.cert().getPublicKey()).validate());

        // Changing the NameID's local part alters signed Assertion content while leaving the
        // signature untouched, so validation must fail.
        SamlDocument changed = SamlDocument.create(SamlFixtures.base64(response.replace("alice@", "mallory@")), false);
        assertFalse(new SamlValidator(changed, idp.cert().getPublicKey()).validate());
    }

    @Test
    void unsignedResponseHasNoSignature() {
        // The (?s) flag lets . match newlines, and the greedy .* removes everything from the first
        // Signature opening tag to the last closing tag.
        String unsigned = SamlFixtures.idpResponse(idp, "alice@example.com").replaceAll("(?s)<ds:Signature.*</ds:Signature>", "");

        SamlDocument samlDoc = SamlDocument.create(SamlFixtures.base64(unsigned), false);
        assertThrows(NoSignatureException.class, () -> new SamlValidator(samlDoc, idp.cert().getPublicKey()).validate());
    }
}
