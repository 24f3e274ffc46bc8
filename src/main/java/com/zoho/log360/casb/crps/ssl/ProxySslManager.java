/*
 * create reads the keystore's SSL key entry through KeyStoreManager, turns its chain into
 * X509Certificates and builds three Netty SslContexts once. newSession then gives all three to a
 * new SslSession for each connection, along with whether the connection came in on the configured
 * HTTPS port. The manager keeps no per-connection state, so one instance serves all sessions.
 */
package com.zoho.log360.casb.crps.ssl;

import com.zoho.log360.casb.crps.config.keystore.KeyEntryType;
import com.zoho.log360.casb.crps.config.keystore.KeyStoreManager;
import com.zoho.log360.casb.crps.proxy.ssl.SslManager;
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;

import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The proxy's TLS contexts, built once from the keystore's SSL entry and shared by every
 * connection: one for clients (ALPN h2 and http/1.1), one for backends (the same protocols, the
 * JDK's default trust) and one for WebSocket backends (http/1.1 only).
 */
public class ProxySslManager implements SslManager {

    /**
     * newSession compares each server port with this one; only a match sets SslSession's last
     * argument to true.
     */
    private final int httpsPort;
    private final SslContext frontendSslContext;
    private final SslContext backendSslContext;
    private final SslContext backendWebSocketSslContext;

    private ProxySslManager(int httpsPort, SslContext frontendSslContext, SslContext backendSslContext,
            SslContext backendWebSocketSslContext) {
        this.httpsPort = httpsPort;
        this.frontendSslContext = frontendSslContext;
        this.backendSslContext = backendSslContext;
        this.backendWebSocketSslContext = backendWebSocketSslContext;
    }

    public static ProxySslManager create(int httpsPort, KeyStore keyStore) throws GeneralSecurityException, IOException {
        KeyStore.PrivateKeyEntry sslEntry = new KeyStoreManager(keyStore).entry(KeyEntryType.SSL);
        // KeyStore returns the chain leaf first; the cast throws ClassCastException for any
        // certificate that isn't X.509.
        X509Certificate[] chain = Arrays.stream(sslEntry.getCertificateChain())
                .map(X509Certificate.class::cast).toArray(X509Certificate[]::new);
        ApplicationProtocolConfig h2AndHttp1 = alpn(ApplicationProtocolNames.HTTP_2, ApplicationProtocolNames.HTTP_1_1);

        // Ciphers are the HTTP/2 list from Http2SecurityUtil, narrowed by
        // SupportedCipherSuiteFilter to those the TLS provider supports.
        SslContext frontend = SslContextBuilder.forServer(sslEntry.getPrivateKey(), chain)
                .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
                .applicationProtocolConfig(h2AndHttp1)
                .build();
        SslContext backend = SslContextBuilder.forClient()
                .applicationProtocolConfig(h2AndHttp1)
                .build();
        // Offers only http/1.1 because the WebSocket upgrade handshake is an HTTP/1.1 request;
        // offering h2 could let the backend choose it.
        SslContext backendWebSocket = SslContextBuilder.forClient()
                .applicationProtocolConfig(alpn(ApplicationProtocolNames.HTTP_1_1))
                .build();
        return new ProxySslManager(httpsPort, frontend, backend, backendWebSocket);
    }

    @Override
    public SslSession newSession(int serverPort) {
        // Each call makes a fresh SslSession, but the contexts inside it are the shared ones.
        return new SslSession(frontendSslContext, backendSslContext, backendWebSocketSslContext, serverPort == httpsPort);
    }

    private static ApplicationProtocolConfig alpn(String... protocols) {
        // NO_ADVERTISE means no protocol is advertised when none is in common; ACCEPT lets the
        // handshake go on when the peer selects a protocol the listener doesn't know.
        return new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, protocols);
    }
}
