/*
 * Channel initializer for the backend connection that puts a TLS handler at the front of the
 * pipeline. The SSL context comes from the connection's SSL session, and WebSocket connections use
 * a separate context. The peer host comes from the current request's host name.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SslHandler extends ChannelInitializer<SocketChannel> {
    private final ConnectionContext connectionCtx;
    private final int port;

    @Override
    protected void initChannel(SocketChannel channel) {
        SslSession sslSession = connectionCtx.sslSession();
        SslContext sslContext = sslSession.backendSslContext();
        String host;

        // Both branches need the request host name; a null name fails fast with an error message
        // that differs by branch.
        if (connectionCtx.isWebsocketRequest()) {
            sslContext = sslSession.backendWebSocketSslContext();
            host = Objects.requireNonNull(connectionCtx.transactionCtx().proxyRequest().hostName(), "WebSocket target host not set in ConnectionContext");
        }
        else {
            host = Objects.requireNonNull(connectionCtx.transactionCtx().proxyRequest().hostName(), "Transaction context or hostname is null");
        }

        // addFirst puts TLS ahead of every other handler, and the host and port are passed for the
        // TLS engine's peer identity.
        channel.pipeline().addFirst(sslContext.newHandler(channel.alloc(), host, port));
    }
}
