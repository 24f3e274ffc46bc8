/*
 * ALPN handler on the backend connection that, once the protocol is negotiated, hands pipeline
 * setup to the matching protocol handler. The response strategies and one aggregation strategy
 * built from them are passed in. Afterwards it records the protocol on the connection context and
 * completes its ALPN promise. The parent class falls back to the given protocol when none is
 * negotiated.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.protocol.Protocol;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ResponseAggregationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;

import lombok.Getter;

@Getter
public class UpstreamALPNHandler extends ApplicationProtocolNegotiationHandler {
    private final SocketChannel channel;
    private final ConnectionContext connectionCtx;
    private final ResponseStrategies responseStrategies;
    private final ResponseAggregationStrategy responseAggregationStrategy;

    /**
     * The aggregation strategy is built once per connection from the configured filtering and
     * modification strategies.
     */
    public UpstreamALPNHandler(String fallbackProtocol, ProxyConfig proxyConfig, SocketChannel channel, ConnectionContext connectionContext) {
        super(fallbackProtocol);
        this.channel = channel;
        this.connectionCtx = connectionContext;
        this.responseStrategies = proxyConfig.responseStrategies();
        this.responseAggregationStrategy = new ResponseAggregationStrategy(
            responseStrategies.filteringStrategy(), responseStrategies.modificationStrategy());
        
    }

    @Override
    protected void configurePipeline(ChannelHandlerContext channelHandlerContext, String protocol) throws Exception {
        Protocol.getProtocolHandler(protocol).configureUpstreamPipeline(
            channelHandlerContext,
            channel,
            connectionCtx,
            responseStrategies,
            responseAggregationStrategy
        );

        // The protocol is recorded before the promise completes, so waiters on alpnComplete can
        // read it.
        connectionCtx.alpnNegotiatedProtocol(protocol);
        // Completes with a null result; the promise only signals that pipeline setup has finished.
        connectionCtx.alpnComplete().setSuccess(null);
    }
}
