/*
 * HTTP/1.1 implementation of ProtocolHandler. On the client channel it adds a server codec and a
 * WSProtocolDetector, which builds the rest of the chain once the first request arrives. On the
 * upstream channel it adds a client codec and then a fixed chain of response handlers, and then
 * fires channelActive. Forwarding a request writes the message straight to the connection's
 * backend channel, with no per-request state kept here.
 */
package com.zoho.log360.casb.crps.proxy.protocol.handlers;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ConnectionHandler;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ExceptionHandler;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ObjectAggregator;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ObjectStreamer;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ProxyResponseCodec;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseFilter;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseForwarder;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseInspector;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseModifier;
import com.zoho.log360.casb.crps.proxy.backend.handlers.TransactionHandler;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.InspectionStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ResponseAggregationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpServerCodec;

public class Http1ProtocolHandler implements ProtocolHandler {

    /**
     * Size limits for both codecs are read from these shared proxy properties.
     */
    private static final ProxyProps PROXY_PROPS = ProxyProps.props();

    @Override
    public void configureClientPipeline(ChannelHandlerContext ctx,
                                        ProxyConfig proxyConfig,
                                        SocketChannel channel,
                                        ConnectionContext connectionCtx,
                                        RequestStrategies requestStrategies,
                                        RequestAggregationStrategy requestAggregationStrategy) {
        // The codec turns client bytes into HttpRequest and HttpContent objects, bounded by the
        // configured initial line length, header size and chunk size; the detector has to come
        // after it because it inspects decoded HttpRequest objects.
        channel.pipeline().addLast(new HttpServerCodec(
                        PROXY_PROPS.maxCLientInitialLineLength(),
                        PROXY_PROPS.clientMaxHeaderListSizeHttp1(),
                        PROXY_PROPS.maxClientChunkSize()))
                .addLast("WS_PROTOCOL_DETECTOR",
                        new WSProtocolDetector(connectionCtx, proxyConfig, requestStrategies, requestAggregationStrategy));
    }

    @Override
    public void configureUpstreamPipeline(ChannelHandlerContext channelHandlerContext,
                                          SocketChannel channel,
                                          ConnectionContext connectionCtx,
                                          ResponseStrategies responseStrategies,
                                          ResponseAggregationStrategy responseAggregationStrategy) {
        InspectionStrategy<ProxyResponse, FullProxyResponse> inspectionStrategy = responseStrategies.inspectionStrategy();

        // Inbound responses pass through these handlers in the order added: decoded by the client
        // codec, turned into proxy responses, tracked per transaction, streamed or aggregated,
        // inspected, filtered and modified, then forwarded to the client, with ExceptionHandler
        // last so it sees errors raised earlier in the chain. The one inspection strategy is given
        // to both ObjectStreamer and ResponseInspector.
        channel.pipeline()
                .addLast("HTTP_CLIENT_CODEC",
                        new HttpClientCodec(
                                PROXY_PROPS.maxUpstreamInitialLineLength(),
                                PROXY_PROPS.upstreamMaxHeaderListSizeHttp1(),
                                PROXY_PROPS.maxUpstreamChunkSize()))
                .addLast("PROXY_RESPONSE_CODEC",
                        new ProxyResponseCodec(connectionCtx))
                .addLast("TRANSACTION_HANDLER",
                        new TransactionHandler(connectionCtx))
                .addLast("OBJECT_STREAMER",
                        new ObjectStreamer(inspectionStrategy, connectionCtx))
                .addLast("OBJECT_AGGREGATOR",
                        new ObjectAggregator(responseAggregationStrategy, connectionCtx))
                .addLast("RESPONSE_INSPECTOR",
                        new ResponseInspector(inspectionStrategy))
                .addLast("RESPONSE_FILTER",
                        new ResponseFilter(responseStrategies.filteringStrategy(), connectionCtx))
                .addLast("RESPONSE_MODIFIER",
                        new ResponseModifier(responseStrategies.modificationStrategy()))
                .addLast("CONNECTION_HANDLER",
                        new ConnectionHandler(connectionCtx))
                .addLast("RESPONSE_FORWARDER",
                        new ResponseForwarder(connectionCtx))
                .addLast("EXCEPTION_HANDLER",
                        new ExceptionHandler(connectionCtx));

        // Once the chain is in place, channelActive is propagated from the given context so the
        // handlers after it get the activation event.
        channelHandlerContext.fireChannelActive();
    }

    @Override
    public void forwardRequest(ChannelHandlerContext ctx,
                               ConnectionContext connectionCtx,
                               ProxyConfig proxyConfig,
                               Object msg) {
        // HTTP/1.1 needs no stream mapping: requests and body content alike go unchanged to the
        // backend channel's writeProxy.
        connectionCtx.bChannel().writeProxy(msg);
    }
}
