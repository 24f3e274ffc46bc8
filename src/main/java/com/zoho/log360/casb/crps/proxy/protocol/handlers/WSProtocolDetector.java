/*
 * Inbound handler on an HTTP/1.1 client channel that waits for the first HttpRequest and uses its
 * Upgrade header to choose between a WebSocket chain and a plain HTTP chain. It appends the chosen
 * chain, removes itself, and passes the request on into the new handlers; messages before that
 * request pass through unchanged. Both chains start with bandwidth, codec and transaction handlers
 * and end with ExceptionHandler. The HTTP chain adds aggregation, routing, filtering, flow control
 * and a forwarder, while the WebSocket chain hands off to WebSocketUpgradeHandler.
 */
package com.zoho.log360.casb.crps.proxy.protocol.handlers;

import com.zoho.log360.casb.crps.filters.request.filters.AuthenticationHandler;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.AggregatedProxyRequestDecoder;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.AppSpecificHandler;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.BandwidthHandler;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.ConnectionHandler;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.ExceptionHandler;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.ObjectAggregator;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.ProxyRequestCodec;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.RequestFilter;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.RequestForwarder;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.RequestModifier;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.RouteHandler;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.TransactionHandler;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;
import com.zoho.log360.casb.crps.proxy.websocket.WebSocketUpgradeHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.flow.FlowControlHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSProtocolDetector extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(WSProtocolDetector.class);

    /**
     * The connection context and configuration given here are passed into the handlers that either
     * chain builds.
     */
    private final ConnectionContext connectionCtx;
    private final ProxyConfig proxyConfig;
    private final RequestStrategies requestStrategies;
    /**
     * Used only by the HTTP chain's ObjectAggregator.
     */
    private final RequestAggregationStrategy requestAggregationStrategy;

    public WSProtocolDetector(ConnectionContext connectionCtx,
                              ProxyConfig proxyConfig,
                              RequestStrategies requestStrategies,
                              RequestAggregationStrategy requestAggregationStrategy) {
        this.connectionCtx = connectionCtx;
        this.proxyConfig = proxyConfig;
        this.requestStrategies = requestStrategies;
        this.requestAggregationStrategy = requestAggregationStrategy;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only an HttpRequest triggers the choice; anything else reaching this handler first is
        // passed along unchanged at the end of the method.
        if (msg instanceof HttpRequest request) {
            if (isWebSocketUpgrade(request)) {
                // The connection is marked as a WebSocket request before its chain is built.
                connectionCtx.isWebsocketRequest(true);
                configureWebSocketPipeline(ctx);
            } else {
                configureHttpPipeline(ctx);
            }

            // Removing itself makes the choice happen once per connection and sends later messages
            // straight to the new chain; the triggering request is then fired on from this context
            // into the handlers just appended after it.
            ctx.pipeline().remove(this);
            ctx.fireChannelRead(msg);
            return;
        }
        ctx.fireChannelRead(msg);
    }

    private static boolean isWebSocketUpgrade(HttpRequest request) {
        var upgradeHeader = request.headers().get(HttpHeaderNames.UPGRADE);
        // equalsIgnoreCase returns false for a missing header, so a request without Upgrade takes
        // the HTTP chain, while "WebSocket" and "websocket" both match.
        return "websocket".equalsIgnoreCase(upgradeHeader);
    }

    /**
     * Has no aggregator, router, filter or forwarder; after connection setup, requests go to
     * WebSocketUpgradeHandler. Here REQUEST_MODIFIER comes before APP_SPECIFIC_HANDLER, the
     * reverse of the HTTP chain's order.
     */
    private void configureWebSocketPipeline(ChannelHandlerContext ctx) {
        ChannelPipeline p = ctx.pipeline();
        TransactionStrategy transactionStrategy = requestStrategies.transactionStrategy();
        p.addLast("BANDWIDTH_HANDLER",
                new BandwidthHandler(transactionStrategy));
        p.addLast("PROXY_REQUEST_CODEC",
                new ProxyRequestCodec(transactionStrategy, connectionCtx.sslSession()));
        p.addLast("TRANSACTION_HANDLER",
                new TransactionHandler(transactionStrategy, connectionCtx));
        p.addLast("AUTH_HANDLER",
                new AuthenticationHandler(requestStrategies.authenticationStrategy()));
        p.addLast("REQUEST_MODIFIER",
                new RequestModifier(requestStrategies.modificationStrategy()));
        p.addLast("APP_SPECIFIC_HANDLER",
                new AppSpecificHandler(connectionCtx, proxyConfig.appHandlers()));
        p.addLast("CONNECTION_HANDLER",
                new ConnectionHandler(connectionCtx, proxyConfig.backendPort()));
        p.addLast("WS_UPGRADE_HANDLER",
                new WebSocketUpgradeHandler(connectionCtx, proxyConfig));
        p.addLast("EXCEPTION_HANDLER",
                new ExceptionHandler(connectionCtx));
    }

    /**
     * Handlers run in the order added: decode, track the transaction, aggregate the body,
     * authenticate, route, filter, apply app-specific handling and modification, then connect and
     * forward, with ExceptionHandler last to catch errors from any earlier stage.
     */
    private void configureHttpPipeline(ChannelHandlerContext ctx) {
        ChannelPipeline p = ctx.pipeline();
        TransactionStrategy transactionStrategy = requestStrategies.transactionStrategy();
        p.addLast("BANDWIDTH_HANDLER",
                new BandwidthHandler(transactionStrategy));
        p.addLast("PROXY_REQUEST_CODEC",
                new ProxyRequestCodec(transactionStrategy, connectionCtx.sslSession()));
        p.addLast("TRANSACTION_HANDLER",
                new TransactionHandler(transactionStrategy, connectionCtx));
        p.addLast("OBJECT_AGGREGATOR",
                new ObjectAggregator(requestAggregationStrategy));
        p.addLast("AGGREGATED_PROXY_REQUEST_DECODER",
                new AggregatedProxyRequestDecoder(connectionCtx));
        p.addLast("AUTH_HANDLER",
                new AuthenticationHandler(requestStrategies.authenticationStrategy()));
        p.addLast("ROUTER_HANDLER",
                new RouteHandler(requestStrategies.routingStrategy(), connectionCtx.fChannel()));
        p.addLast("REQUEST_FILTER",
                new RequestFilter(requestStrategies.filteringStrategy(), connectionCtx.fChannel()));
        p.addLast("APP_SPECIFIC_HANDLER",
                new AppSpecificHandler(connectionCtx, proxyConfig.appHandlers()));
        p.addLast("REQUEST_MODIFIER",
                new RequestModifier(requestStrategies.modificationStrategy()));
        // FlowControlHandler holds decoded messages and releases one for each read request, so the
        // connection handler and forwarder after it get messages only as fast as reads are
        // requested.
        p.addLast("FLOW_CONTROL_HANDLER",
                new FlowControlHandler());
        p.addLast("CONNECTION_HANDLER",
                new ConnectionHandler(connectionCtx, proxyConfig.backendPort()));
        p.addLast("REQUEST_FORWARDER",
                new RequestForwarder(connectionCtx, proxyConfig));
        p.addLast("EXCEPTION_HANDLER",
                new ExceptionHandler(connectionCtx));

        // Fires channelActive from the head of the pipeline so the newly added HTTP handlers get
        // the activation event; the WebSocket chain does not do this.
        p.fireChannelActive();
    }
}
