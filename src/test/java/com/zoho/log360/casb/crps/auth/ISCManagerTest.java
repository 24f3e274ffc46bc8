/*
 * Sets the service name, a fresh 2048-bit RSA key pair as hex and an expiry of 300 as system
 * properties, then drops the cached L3CProps so the next read sees them; clear removes them all
 * again. signedAt builds text of the form name-time-signature, signing the decimal millisecond
 * time with MD5withRSA. The test checks that ISCManager accepts a fresh or minute-old signature.
 * It must reject a stale one, a changed time, another name, or a string with no signature part.
 */
package com.zoho.log360.casb.crps.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.config.props.L3CProps;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.aeonbits.owner.ConfigCache;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The signature a control-policy push carries: the service key signs the time, the setting bounds its age. */
class ISCManagerTest {

    /**
     * keys() uses these by index: 0 the service name, 1 the private key, 2 the public key, 3 the
     * expiry in seconds.
     */
    private static final List<String> KEYS = List.of("com.zoho.log360.l3c.serviceName", "com.zoho.log360.l3c.privateKey",
            "com.zoho.log360.l3c.publicKey", "com.zoho.log360.l3c.iscKey.expiryTimeInSec");
    private static KeyPair pair;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        pair = generator.generateKeyPair();
        System.setProperty(KEYS.get(0), "crps");
        // getEncoded gives PKCS#8 bytes for an RSA private key and X.509 bytes for the public key;
        // both are stored as hex.
        System.setProperty(KEYS.get(1), Hex.encodeHexString(pair.getPrivate().getEncoded()));
        System.setProperty(KEYS.get(2), Hex.encodeHexString(pair.getPublic().getEncoded()));
        System.setProperty(KEYS.get(3), "300");
        // Without this, ConfigCache would keep serving an L3CProps read before these properties
        // were set.
        ConfigCache.remove(L3CProps.class);
    }

    @AfterAll
    static void clear() {
        KEYS.forEach(System::clearProperty);
        ConfigCache.remove(L3CProps.class);
    }

    /**
     * The time goes both into the text and, as decimal digits, into what is signed. Changing one
     * without the other breaks the check.
     */
    private static String signedAt(long time) throws Exception {
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(String.valueOf(time).getBytes());
        return "crps-" + time + "-" + Hex.encodeHexString(signature.sign());
    }

    @Test
    void signatureOfTheServiceIsTakenWithinTheExpiryInSeconds() throws Exception {
        // A signature ISCManager makes itself must pass its own check.
        assertTrue(ISCManager.verifySignature(ISCManager.getSignature()));
        // the expiry setting is in seconds: a minute-old signature is still good, one past 300 s is not
        assertTrue(ISCManager.verifySignature(signedAt(System.currentTimeMillis() - 60_000)));
        // 301 s old is one second past the 300 s expiry; a stale signature throws rather than
        // returning false.
        Exception stale = assertThrows(Exception.class, () -> ISCManager.verifySignature(signedAt(System.currentTimeMillis() - 301_000)));
        assertTrue(stale.getMessage().contains("ISC_SIGNATURE_EXPIRED"));

        String good = signedAt(System.currentTimeMillis());
        // Replaces the time in the text with one a second earlier. The signature no longer covers
        // it, and this gives false, not an exception.
        String otherTime = good.replaceFirst("-(\\d+)-", "-" + (System.currentTimeMillis() - 1000) + "-");
        assertFalse(ISCManager.verifySignature(otherTime));
        // Another service name in front throws instead of returning false.
        assertThrows(Exception.class, () -> ISCManager.verifySignature(good.replaceFirst("crps", "other")));
        // Name and time with no signature part throws.
        assertThrows(Exception.class, () -> ISCManager.verifySignature("crps-" + System.currentTimeMillis()));
    }
}
