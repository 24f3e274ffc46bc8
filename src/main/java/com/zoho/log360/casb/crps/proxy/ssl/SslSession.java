/*
 * Holds the three SSL contexts and HTTPS flag for one session.
 */
package com.zoho.log360.casb.crps.proxy.ssl;

import io.netty.handler.ssl.SslContext;

public record SslSession(
    SslContext frontendSslContext,
    SslContext backendSslContext,
    SslContext backendWebSocketSslContext,
    boolean isHttps) {
}
