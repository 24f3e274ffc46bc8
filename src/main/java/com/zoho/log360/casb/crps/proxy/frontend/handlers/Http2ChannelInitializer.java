/*
 * Builds the handler chain for each new HTTP/2 stream channel. Each stream gets its own frontend
 * channel wrapper, connection context and backend pool, while the SSL session, config and
 * strategies come from the constructor and are shared. Stream frames become HTTP objects and pass
 * through handlers added in a fixed order. ObjectAggregator and AggregatedProxyRequestDecoder
 * produce a FullProxyRequest before authentication, routing, filtering, app handlers and
 * modification. ConnectionHandler then connects a backend, RequestForwarder follows, and
 * ExceptionHandler sits last.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.filters.request.filters.AuthenticationHandler;
import com.zoho.log360.casb.crps.proxy.backend.ProxyBackend;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;
import io.netty.handler.flow.FlowControlHandler;

/**
 * Initializes HTTP/2 stream channels with the appropriate handler pipeline.
 */

public class Http2ChannelInitializer extends ChannelInitializer<Channel> {
    
    private final ProxyConfig proxyConfig;
    private final SslSession sslSession;
    private final RequestStrategies requestStrategies;
    private final RequestAggregationStrategy aggregationStrategy;

    public Http2ChannelInitializer(
            ProxyConfig proxyConfig,
            SslSession sslSession,
            RequestStrategies requestStrategies,
            RequestAggregationStrategy aggregationStrategy) {
        this.proxyConfig = proxyConfig;
        this.sslSession = sslSession;
        this.requestStrategies = requestStrategies;
        this.aggregationStrategy = aggregationStrategy;
    }
    
    @Override
    protected void initChannel(Channel streamChannel) {
        FrontendChannel fChannel = new FrontendChannel(streamChannel);
        // One context per stream, so transaction and backend state are not shared between streams
        // of the same connection.
        ConnectionContext connectionCtx = new ConnectionContext(sslSession, fChannel);
        ProxyBackend proxyBackend = ProxyBackend.create(proxyConfig, connectionCtx, fChannel);
        TransactionStrategy transactionStrategy = requestStrategies.transactionStrategy();

        // ConnectionHandler, ClientDataReader and ExceptionHandler all act on bChannelPool(), so
        // the pool must be set before any event reaches them.
        connectionCtx.bChannelPool(proxyBackend.bChannelPool());
        // With auto-read off, data arrives only when a read is requested, as ConnectionHandler
        // does through fChannel().read(ctx) on activation.
        streamChannel.config().setAutoRead(false);

        streamChannel.pipeline()
            .addLast(new Http2StreamFrameToHttpObjectCodec(true))
            .addLast("BANDWIDTH_HANDLER", new BandwidthHandler(transactionStrategy))
            .addLast("PROXY_REQUEST_CODEC", new ProxyRequestCodec(transactionStrategy, sslSession))
            .addLast("TRANSACTION_HANDLER", new TransactionHandler(transactionStrategy, connectionCtx))
            .addLast("OBJECT_AGGREGATOR", new ObjectAggregator(aggregationStrategy))
            .addLast("AGGREGATED_PROXY_REQUEST_DECODER", new AggregatedProxyRequestDecoder(connectionCtx))
            .addLast("AUTH_HANDLER", new AuthenticationHandler(requestStrategies.authenticationStrategy()))
            .addLast("ROUTER_HANDLER", new RouteHandler(requestStrategies.routingStrategy(), fChannel))
            .addLast("REQUEST_FILTER", new RequestFilter(requestStrategies.filteringStrategy(), fChannel))
            .addLast("APP_SPECIFIC_HANDLER", new AppSpecificHandler(connectionCtx, proxyConfig.appHandlers()))
            .addLast("REQUEST_MODIFIER", new RequestModifier(requestStrategies.modificationStrategy()))
            .addLast("FLOW_CONTROL_HANDLER", new FlowControlHandler())
            .addLast("CONNECTION_HANDLER", new ConnectionHandler(connectionCtx, proxyConfig.backendPort()))
            .addLast("REQUEST_FORWARDER", new RequestForwarder(connectionCtx, proxyConfig))
            .addLast("EXCEPTION_HANDLER", new ExceptionHandler(connectionCtx));
    }
}
