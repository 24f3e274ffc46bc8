/*
 * The last inbound step on the frontend. Each message goes to the protocol handler chosen by the
 * connection's ALPN-negotiated protocol, which forwards it using the proxy configuration.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.protocol.Protocol;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestForwarder extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(RequestForwarder.class);

    /**
     * Read on every message: bChannel() decides whether forwarding happens, and
     * alpnNegotiatedProtocol() picks the handler. Their values at the moment of the read decide
     * the outcome.
     */
    private final ConnectionContext connectionCtx;
    private final ProxyConfig proxyConfig;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Until a backend channel is set, the message is not forwarded and is released. The
        // protocol handler is looked up from the ALPN result on every read.
        if (connectionCtx.bChannel() != null) {
            String alpnNegotiatedProtocol = connectionCtx.alpnNegotiatedProtocol();
            final var protocolHandler = Protocol.getProtocolHandler(alpnNegotiatedProtocol);
            // Nothing on this path releases msg, so forwardRequest takes over responsibility for
            // it.
            protocolHandler.forwardRequest(ctx, connectionCtx, proxyConfig, msg);
        } else {
            ReferenceCountUtil.release(msg);
        }
    }

    public RequestForwarder(ConnectionContext connectionCtx, ProxyConfig proxyConfig) {
        this.connectionCtx = connectionCtx;
        this.proxyConfig = proxyConfig;
    }
}
