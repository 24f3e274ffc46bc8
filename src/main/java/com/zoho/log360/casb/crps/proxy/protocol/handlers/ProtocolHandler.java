/*
 * Contract for one wire protocol: building the client-facing pipeline, building the upstream
 * pipeline, and passing client messages to the backend. Protocol.getProtocolHandler caches
 * instances, so one implementation object serves every connection of its protocol and role.
 */
package com.zoho.log360.casb.crps.proxy.protocol.handlers;

import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ResponseAggregationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;

public interface ProtocolHandler {

    /**
     * Adds to the client channel the handlers that decode requests and process them with the given
     * request strategies.
     */
    void configureClientPipeline(ChannelHandlerContext channelHandlerContext,
                                 ProxyConfig proxyConfig,
                                 SocketChannel channel,
                                 ConnectionContext connectionCtx,
                                 RequestStrategies requestStrategies,
                                 RequestAggregationStrategy requestAggregationStrategy);

    /**
     * Adds to the backend channel the handlers that decode responses and carry them back through
     * the given response strategies.
     */
    void configureUpstreamPipeline(ChannelHandlerContext channelHandlerContext,
                                   SocketChannel channel,
                                   ConnectionContext connectionCtx,
                                   ResponseStrategies responseStrategies,
                                   ResponseAggregationStrategy responseAggregationStrategy);

    /**
     * msg is whatever the client pipeline produced, a request or a piece of body content; each
     * implementation decides whether to write it directly or to a per-stream channel.
     */
    void forwardRequest(ChannelHandlerContext channelHandlerContext,
                        ConnectionContext connectionCtx,
                        ProxyConfig proxyConfig,
                        Object msg);
}
