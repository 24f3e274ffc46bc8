/*
 * Builds one SSLContext per process for mutual TLS with the gateway, creating it on first use.
 * sslContext uses double-checked locking, so the first caller builds it and later callers reuse
 * it. build reads the CA, the client chain and an RSA private key from PEM files, puts the CA
 * alone into an in-memory PKCS12 trust store and the key with its chain into a PKCS12 identity
 * store, then starts a TLS context from both factories. Any failure surfaces as
 * IllegalStateException. Because context is assigned only after a successful build, a later call
 * tries again.
 */
package com.zoho.log360.casb.crps.controller.mcp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the mTLS context for the Secure AI gateway. Everything needed is under
 * {@code <server.home>/conf/certificates}: {@code ca.pem} is the only trusted CA,
 * {@code client.pem} the client certificate chain and {@code client.key} its private key.
 * The CA is appended to the client chain presented to the server.
 */
public final class SecureGatewayTls {

    private SecureGatewayTls() {
    }

    // The in-memory key stores use no password.

    private static final char[] EMPTY_PASS = new char[0];

    /**
     * volatile lets threads that read without the lock see a fully built context published by
     * another thread.
     */
    private static volatile SSLContext context;

    public static SSLContext sslContext() {
        SSLContext ctx = context;
        if (ctx == null) {
            synchronized (SecureGatewayTls.class) {
                // This is read again under the lock because another thread may have finished
                // building while this one waited.
                ctx = context;
                if (ctx == null) {
                    ctx = build();
                    context = ctx;
                }
            }
        }
        return ctx;
    }

    private static SSLContext build() {
        try {
            // The path is resolved against home(), not against a fixed install location.
            File dir = new File(home(), "conf/certificates");
            X509Certificate ca = readCertificate(new File(dir, "ca.pem"));
            List<X509Certificate> clientChain = readCertificates(new File(dir, "client.pem"));
            PrivateKey clientKey = readPrivateKey(new File(dir, "client.key"));

            KeyStore trust = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty store; entries cannot be set before a store is
            // loaded.
            trust.load(null, null);
            trust.setCertificateEntry("secure-gateway-ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Only this CA is trusted; the JDK's default trust roots are not included.
            tmf.init(trust);

            // Client chain as read from client.pem, followed by the CA.
            Certificate[] chain = new Certificate[clientChain.size() + 1];
            // With a leaf and one intermediate in client.pem, the array holds 3 entries: leaf,
            // intermediate, CA.
            for (int i = 0; i < clientChain.size(); i++) {
                chain[i] = clientChain.get(i);
            }
            chain[chain.length - 1] = ca;
            KeyStore identity = KeyStore.getInstance("PKCS12");
            identity.load(null, null);
            // This password must match the one given to kmf.init, or key retrieval fails.
            identity.setKeyEntry("secure-gateway-client", clientKey, EMPTY_PASS, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(identity, EMPTY_PASS);

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to build Secure AI gateway mTLS context", e);
        }
    }

    // The server.home system property, else user.dir, else the current directory.
    private static String home() {
        String h = System.getProperty("server.home");
        // An empty server.home counts as unset.
        if (h == null || h.isEmpty()) {
            h = System.getProperty("user.dir", ".");
        }
        return h;
    }

    @SuppressWarnings("unchecked")
    private static List<X509Certificate> readCertificates(File pem) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // generateCertificates returns every certificate in the file, in order.
        try (ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(pem.toPath()))) {
            Collection<? extends Certificate> certs = cf.generateCertificates(in);
            // The double cast is needed because List<? extends Certificate> cannot be cast
            // straight to List<X509Certificate>. The X.509 factory yields X509Certificate
            // instances, and List.copyOf makes the list unmodifiable.
            return (List<X509Certificate>) (List<?>) List.copyOf(certs);
        }
    }

    private static X509Certificate readCertificate(File pem) throws Exception {
        // Only the first certificate is used; if none was parsed, get(0) throws and build wraps
        // the error.
        return readCertificates(pem).get(0);
    }

    private static PrivateKey readPrivateKey(File pem) throws Exception {
        // Both header forms are stripped along with all whitespace; the remaining Base64 is always
        // decoded as PKCS#8 DER and parsed with the RSA key factory.
        String body = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.UTF_8)
                .replaceAll("-----BEGIN (RSA )?PRIVATE KEY-----", "")
                .replaceAll("-----END (RSA )?PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(body);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
