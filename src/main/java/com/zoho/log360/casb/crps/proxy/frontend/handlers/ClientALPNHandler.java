/*
 * Waits for ALPN negotiation on a client TLS connection, then hands pipeline setup to the protocol
 * handler chosen by the negotiated protocol name. The request strategies and one
 * RequestAggregationStrategy are prepared at construction. The aggregation strategy is built from
 * the routing, filtering and modification strategies and the app handlers. Both are passed, with
 * the config, socket channel and connection context, to that protocol handler. The getters expose
 * the same instances.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.protocol.Protocol;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;

/**
 * ALPN handler that configures the client pipeline for the protocol negotiated with clients.
 */

public class ClientALPNHandler extends ApplicationProtocolNegotiationHandler {

    private final ProxyConfig proxyConfig;
    private final SocketChannel channel;
    private final ConnectionContext connectionCtx;
    private final RequestStrategies requestStrategies;
    private final RequestAggregationStrategy aggregationStrategy;

    public ClientALPNHandler(String fallbackProtocol, ProxyConfig proxyConfig, SocketChannel channel, ConnectionContext connectionContext) {
        // Netty's ApplicationProtocolNegotiationHandler uses this fallback name when the peer
        // negotiates no protocol.
        super(fallbackProtocol);
        this.channel = channel;
        this.connectionCtx = connectionContext;
        this.proxyConfig = proxyConfig;
        this.requestStrategies = proxyConfig.requestStrategies();
        // Built once here, before negotiation ends, so configurePipeline only passes along an
        // existing instance.
        this.aggregationStrategy = new RequestAggregationStrategy(
            requestStrategies.routingStrategy(),
            requestStrategies.filteringStrategy(),
            requestStrategies.modificationStrategy(),
            proxyConfig.appHandlers()
        );
    }
    
    /**
     * Configures the client pipeline based on the negotiated protocol.
     */
    @Override
    protected void configurePipeline(ChannelHandlerContext channelHandlerContext, String protocol) {
        // Netty calls this after the handshake with the negotiated or fallback protocol and then
        // removes this handler from the pipeline. The stored channel is passed rather than the
        // context's channel.
        Protocol.getProtocolHandler(protocol).configureClientPipeline(channelHandlerContext, proxyConfig, channel, connectionCtx, requestStrategies, aggregationStrategy);
    }

    public ProxyConfig getProxyConfig(){
        return proxyConfig;
    }

    public SocketChannel getChannel(){
        return channel;
    }

    public ConnectionContext getConnectionCtx(){
        return connectionCtx;
    }

    public RequestStrategies getRequestStrategies(){
        return requestStrategies;
    }

    public RequestAggregationStrategy getAggregationStrategy(){
        return aggregationStrategy;
    }
}
