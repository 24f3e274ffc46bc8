/*
 * Builds the HTTP/1.1 channel pipelines used for MCP-aware proxying. configureClientPipeline
 * installs the client-facing server codec, followed by MCP request detection, WebSocket detection
 * and the MCP pipeline activator. configureUpstreamPipeline builds the backend-facing chain, which
 * runs from the client codec through transaction tracking, MCP stream detection, aggregation,
 * filtering and modification to forwarding back to the client, and then fires channelActive.
 * forwardRequest hands each client message to the backend channel held by the ConnectionContext.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ConnectionHandler;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ExceptionHandler;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ObjectAggregator;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ProxyResponseCodec;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseFilter;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseForwarder;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseModifier;
import com.zoho.log360.casb.crps.proxy.backend.handlers.TransactionHandler;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.protocol.handlers.ProtocolHandler;
import com.zoho.log360.casb.crps.proxy.protocol.handlers.WSProtocolDetector;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ResponseAggregationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpServerCodec;

public class MCPHttp1ProtocolHandler implements ProtocolHandler {
    /**
     * Props are fetched once when the class loads and give both pipeline builders their codec
     * limits.
     */
    private static final ProxyProps PROXY_PROPS = ProxyProps.props();

    @Override
    public void configureClientPipeline(ChannelHandlerContext ctx, ProxyConfig proxyConfig, SocketChannel ch, ConnectionContext connectionContext,
                                        RequestStrategies requestStrategies, RequestAggregationStrategy requestAggregationStrategy) {

        // Inbound handlers run in addLast order, so the codec decodes bytes into HttpRequest and
        // HttpContent objects before any detector sees them; its arguments are the max initial
        // line length, max header size and max chunk size.
        ch.pipeline()
                // Outer HTTP codec (this is what actually reads/writes HTTP).
                .addLast(new HttpServerCodec(PROXY_PROPS.maxCLientInitialLineLength(),
                        PROXY_PROPS.clientMaxHeaderListSizeHttp1(),
                        PROXY_PROPS.maxClientChunkSize()))

                // Detects MCP requests.
                .addLast(MCPHandlerNameConstants.MCP_REQUEST_DETECTOR,
                        new MCPRequestDetector(connectionContext))

                // WebSocket protocol detection.
                .addLast("WS_PROTOCOL_DETECTOR",
                        new WSProtocolDetector(connectionContext, proxyConfig, requestStrategies, requestAggregationStrategy))

                // Activates the MCP inbound pipeline.
                .addLast(MCPHandlerNameConstants.MCP_PIPELINE_ACTIVATOR,
                        new MCPPipelineActivator(requestStrategies.transactionStrategy(), connectionContext.sslSession()));
    }

    @Override
    public void configureUpstreamPipeline(ChannelHandlerContext channelHandlerContext, SocketChannel channel, ConnectionContext connectionContext,
                                          ResponseStrategies responseStrategies, ResponseAggregationStrategy responseAggregationStrategy) {

        // Upstream responses pass these handlers in order: the stream detector sits ahead of
        // OBJECT_AGGREGATOR, so it sees response parts before they are aggregated, and
        // EXCEPTION_HANDLER is last, where exceptions passed along the chain end up.
        channel.pipeline()
                .addLast("HTTP_CLIENT_CODEC",
                        new HttpClientCodec(PROXY_PROPS.maxUpstreamInitialLineLength(),
                                PROXY_PROPS.upstreamMaxHeaderListSizeHttp1(),
                                PROXY_PROPS.maxUpstreamChunkSize()))

                .addLast("PROXY_RESPONSE_CODEC",
                        new ProxyResponseCodec(connectionContext))

                .addLast("TRANSACTION_HANDLER",
                        new TransactionHandler(connectionContext))

                // SSE + chunked stream detector for HTTP/1.1.
                .addLast(MCPHandlerNameConstants.MCP_STREAM_DETECTOR,
                        new MCPStreamDetector(connectionContext))

                .addLast("OBJECT_AGGREGATOR",
                        new ObjectAggregator(responseAggregationStrategy, connectionContext))

                .addLast("RESPONSE_FILTER",
                        new ResponseFilter(responseStrategies.filteringStrategy(), connectionContext))

                .addLast("RESPONSE_MODIFIER",
                        new ResponseModifier(responseStrategies.modificationStrategy()))

                .addLast("CONNECTION_HANDLER",
                        new ConnectionHandler(connectionContext))

                .addLast("RESPONSE_FORWARDER",
                        new ResponseForwarder(connectionContext)) // backend->client

                .addLast("EXCEPTION_HANDLER",
                        new ExceptionHandler(connectionContext));

        // Passes channelActive on to the handlers after this context, only once the upstream
        // handlers have been added.
        channelHandlerContext.fireChannelActive();
    }

    @Override
    public void forwardRequest(ChannelHandlerContext ctx, ConnectionContext connectionContext, ProxyConfig proxyConfig, Object msg) {
        // The message goes as-is to the backend channel's writeProxy; no conversion happens here.
        connectionContext.bChannel().writeProxy(msg);
    }
}
