/*
 * HTTP/2 implementation of ProtocolHandler. On the client side, a server frame codec and a
 * multiplex handler give each incoming stream its own child channel, which Http2ChannelInitializer
 * sets up. On the upstream side, the multiplex handler's initializer adds nothing; instead,
 * forwardRequest opens one outbound stream for each frontend stream and records it in streamMap,
 * keyed by the frontend stream channel's id. Requests open or reuse that stream, body content is
 * written only to a stream that already exists, and each successful write calls
 * triggerFrontendRead on the backend channel.
 */
package com.zoho.log360.casb.crps.proxy.protocol.handlers;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.backend.BackendChannel;
import com.zoho.log360.casb.crps.proxy.backend.handlers.Http2StreamInitializer;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.Http2ChannelInitializer;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.FilteringStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ModificationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ResponseAggregationStrategy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelBootstrap;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Http2ProtocolHandler implements ProtocolHandler {

    private static final Logger log = LoggerFactory.getLogger(Http2ProtocolHandler.class);
    /**
     * Links a frontend stream channel id to its backend stream. An entry is added once the backend
     * stream has opened and is removed when that stream closes. Protocol caches and shares this
     * handler, so the map holds entries from every connection using it.
     */
    private final Map<ChannelId, Http2StreamChannel> streamMap = new ConcurrentHashMap<>();
    private static final ProxyProps PROXY_PROPS = ProxyProps.props();

    @Override
    public void configureClientPipeline(ChannelHandlerContext channelHandlerContext,
                                        ProxyConfig proxyConfig,
                                        SocketChannel channel,
                                        ConnectionContext connectionCtx,
                                        RequestStrategies requestStrategies,
                                        RequestAggregationStrategy requestAggregationStrategy) {
        // The server frame codec advertises the configured maximum header list size to clients,
        // and each inbound stream becomes a child channel that gets the request strategies and the
        // connection's SSL session.
        channel.pipeline()
                .addLast(Http2FrameCodecBuilder.forServer()
                        .initialSettings(new Http2Settings()
                                .maxHeaderListSize(PROXY_PROPS.clientMaxHeaderListSizeHttp2()))
                        .build())
                .addLast(new Http2MultiplexHandler(
                        new Http2ChannelInitializer(
                                proxyConfig,
                                connectionCtx.sslSession(),
                                requestStrategies,
                                requestAggregationStrategy)));
    }

    @Override
    public void configureUpstreamPipeline(ChannelHandlerContext channelHandlerContext,
                                          SocketChannel channel,
                                          ConnectionContext connectionCtx,
                                          ResponseStrategies responseStrategies,
                                          ResponseAggregationStrategy responseAggregationStrategy) {
        // The client frame codec sends the configured initial window size and maximum header list
        // size to the upstream server.
        channel.pipeline()
                .addLast(Http2FrameCodecBuilder.forClient()
                        .initialSettings(new Http2Settings()
                                .initialWindowSize(PROXY_PROPS.upstreamInitialWindowSize())
                                .maxHeaderListSize(PROXY_PROPS.upstreamMaxHeaderListSizeHttp2()))
                        .build())
                .addLast(new Http2MultiplexHandler(new ChannelInitializer<Channel>() {
                    // Deliberately empty: handlers for outbound streams are added only after each
                    // stream is opened.
                    @Override
                    protected void initChannel(Channel channel) {
                        // Outbound streams get their handlers when opened in openStreamAndForward
                    }
                }));
    }

    @Override
    public void forwardRequest(ChannelHandlerContext channelHandlerContext,
                               ConnectionContext connectionCtx,
                               ProxyConfig proxyConfig,
                               Object msg) {

        BackendChannel backendChannel = connectionCtx.bChannel();
        // The id of this frontend child channel is the key that links the client stream to its
        // backend stream.
        ChannelId frontendStreamId = channelHandlerContext.channel().id();

        if (msg instanceof ProxyRequest) {
            Http2StreamChannel existingStream = streamMap.get(frontendStreamId);

            // A request on a frontend stream that is already mapped reuses its backend stream
            // instead of opening another.
            if (existingStream != null) {
                writeAndTriggerRead(existingStream, msg, backendChannel);
            } else {
                openStreamAndForward(
                        channelHandlerContext,
                        frontendStreamId,
                        connectionCtx,
                        proxyConfig,
                        msg,
                        backendChannel);
            }

        } else if (msg instanceof HttpContent) {
            // Content is forwarded only when a backend stream is already mapped for this frontend
            // stream; otherwise this method does nothing with it, and it also does nothing with
            // message types other than these two.
            Http2StreamChannel existingStream = streamMap.get(frontendStreamId);
            if (existingStream != null) {
                writeAndTriggerRead(existingStream, msg, backendChannel);
            }
        }
    }

    /**
     * Opens a new backend stream, registers it, installs its response handlers, and then writes
     * the first message to it. The filtering and modification strategies are taken from
     * proxyConfig.
     */
    private void openStreamAndForward(ChannelHandlerContext channelHandlerContext,
                                      ChannelId frontendStreamId,
                                      ConnectionContext connectionCtx,
                                      ProxyConfig proxyConfig,
                                      Object msg,
                                      BackendChannel backendChannel) {
        ResponseStrategies responseStrategies = proxyConfig.responseStrategies();
        FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy = responseStrategies.filteringStrategy();
        ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy = responseStrategies.modificationStrategy();

        // The bootstrap is built on the backend parent connection; when the connection context has
        // no backend channel, NoSuchElementException is thrown to the caller right away.
        Http2StreamChannelBootstrap h2Bootstrap = new Http2StreamChannelBootstrap(backendChannel.channelOpt()
                .orElseThrow(() -> new NoSuchElementException("No backend channel to write to")));

        // Opening is asynchronous. On failure the error is logged, the frontend stream is closed
        // and the message is never written.
        h2Bootstrap.open().addListener(f -> {
            if (!f.isSuccess()) {
                log.error("Failed to open HTTP/2 stream for frontend channel {}", frontendStreamId, f.cause());
                channelHandlerContext.close();
                return;
            }

            Http2StreamChannel streamChannel = (Http2StreamChannel) f.getNow();
            // Registering before the first write lets content that follows on the same frontend
            // stream find this backend stream.
            streamMap.put(frontendStreamId, streamChannel);
            // Removing the entry on close means a later request on the same frontend id opens a
            // fresh stream.
            streamChannel.closeFuture().addListener(future -> streamMap.remove(frontendStreamId));

            // The stream's response handlers are added here, because the multiplex initializer for
            // upstream streams adds none.
            streamChannel.pipeline().addLast(
                    new Http2StreamInitializer(
                            connectionCtx,
                            filteringStrategy,
                            modificationStrategy,
                            proxyConfig));

            // The first message goes out only after the handlers are installed, so the response to
            // it passes through them.
            writeAndTriggerRead(streamChannel, msg, backendChannel);
        });
    }

    private void writeAndTriggerRead(Http2StreamChannel streamChannel,
                                     Object msg,
                                     BackendChannel backendChannel) {
        // FIRE_EXCEPTION_ON_FAILURE sends a failed write into the stream pipeline as an exception;
        // the second listener asks for the next frontend read only when the write succeeded.
        ChannelFuture writeFuture = streamChannel.writeAndFlush(msg);
        writeFuture.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                .addListener(future -> {
                    if (future.isSuccess()) {
                        backendChannel.triggerFrontendRead(future);
                    }
                });
    }
}
