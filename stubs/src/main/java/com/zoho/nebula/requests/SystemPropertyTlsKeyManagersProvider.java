/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/** Key managers from the javax.net.ssl.keyStore, keyStoreType and keyStorePassword properties; none when unset. */
public final class SystemPropertyTlsKeyManagersProvider implements TlsKeyManagersProvider {

    private SystemPropertyTlsKeyManagersProvider() {
    }

    public static SystemPropertyTlsKeyManagersProvider create() {
        return new SystemPropertyTlsKeyManagersProvider();
    }

    @Override
    public KeyManager[] keyManagers() {
        String path = System.getProperty("javax.net.ssl.keyStore");
        if (path == null || path.isEmpty()) {
            return null;
        }
        String password = System.getProperty("javax.net.ssl.keyStorePassword");
        char[] secret = password == null ? null : password.toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
            keyStore.load(in, secret);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, secret);
            return factory.getKeyManagers();
        } catch (Exception e) {
            throw new IllegalStateException("unable to load the key store " + path, e);
        }
    }
}
