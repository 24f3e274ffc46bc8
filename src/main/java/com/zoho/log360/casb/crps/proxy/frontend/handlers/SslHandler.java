/*
 * For HTTPS sessions, puts a TLS handler built from the frontend SSL context at the front of each
 * new socket channel's pipeline. Plain HTTP channels are left unchanged.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.ssl.SslSession;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class SslHandler extends ChannelInitializer<SocketChannel> {

    private final SslSession sslSession;

    @Override
    protected void initChannel(SocketChannel channel) {
        if (sslSession.isHttps()) {
            // addFirst ensures every inbound byte is decrypted before any other handler sees it.
            channel.pipeline().addFirst(sslSession.frontendSslContext().newHandler(channel.alloc()));
        }
    }

    public SslHandler(SslSession sslSession) {
        this.sslSession = sslSession;
    }
}
