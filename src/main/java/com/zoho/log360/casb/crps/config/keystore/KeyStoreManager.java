/*
 * Loads a keystore using the type, path and password from KeyStoreProps, then returns its SSL or
 * SAML private-key entries. Callers first build the store with the static create method, then wrap
 * it in a KeyStoreManager. After that they ask entry for a KeyEntryType, and the manager reads
 * from that one store.
 */
package com.zoho.log360.casb.crps.config.keystore;

import com.zoho.log360.casb.crps.saml.KeyStoreProps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreManager {

    private static final KeyStoreProps KEY_STORE_PROPS = KeyStoreProps.props();

    private final KeyStore keyStore;

    /**
     * Each case looks up that constant's own alias and password. getEntry returns null for an
     * unknown alias, so null comes back in that case, and a non-private-key entry fails the cast.
     */
    public KeyStore.PrivateKeyEntry entry(KeyEntryType type) throws GeneralSecurityException {
        final KeyStore.PrivateKeyEntry entry;
        switch (type) {
            case SSL:
                entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KeyEntryType.SSL.alias(),
                          new KeyStore.PasswordProtection(KeyEntryType.SSL.password().toCharArray()));
                break;
            case SAML: 
                entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KeyEntryType.SAML.alias(),
                          new KeyStore.PasswordProtection(KeyEntryType.SAML.password().toCharArray()));
                break;
            default:
                // Reached only if KeyEntryType gains a constant that has no case here.
                throw new IncompatibleClassChangeError();
        }
        return entry;
    }

    public static KeyStore create() throws KeyStoreException, IOException,
        CertificateException, NoSuchAlgorithmException {
        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_PROPS.type());
	// try-with-resources closes the file stream even when load throws.
	try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE_PROPS.path()))) {
	    keyStore.load(in, KEY_STORE_PROPS.password().toCharArray());
	}
        return keyStore;
    }

    public KeyStoreManager(KeyStore keyStore) {
        this.keyStore = keyStore;
    }
}
