/*
 * Sets up HTTP/2 for MCP traffic on both sides of the proxy and forwards frontend stream messages
 * onto matching backend HTTP/2 streams. On the client side, a server-mode frame codec and a
 * multiplexer give each inbound stream its own MCPHttp2ChannelInitializer pipeline. On the
 * upstream side, a client-mode codec uses configured window and header limits. forwardRequest maps
 * each frontend stream's channel id to one backend stream in streamMap. The first ProxyRequest
 * opens that stream asynchronously, later messages reuse it, and the entry is dropped when the
 * backend stream closes. Each successful write asks the backend channel to trigger the next
 * frontend read.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.backend.BackendChannel;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.protocol.handlers.ProtocolHandler;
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
import io.netty.util.concurrent.Future;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCPHttp2ProtocolHandler implements ProtocolHandler {

    private static final Logger log = LoggerFactory.getLogger(MCPHttp2ProtocolHandler.class);
    /**
     * Keyed by frontend stream channel id, valued by the backend stream opened for it. A
     * concurrent map because entries are added and removed from future listeners as well as read
     * in forwardRequest.
     */
    private final Map<ChannelId, Http2StreamChannel> streamMap = new ConcurrentHashMap<>();
    private static final ProxyProps PROXY_PROPS = ProxyProps.props();

    @Override
    public void configureClientPipeline(ChannelHandlerContext channelHandlerContext, ProxyConfig proxyConfig, SocketChannel channel,
            ConnectionContext connectionCtx, RequestStrategies requestStrategies, RequestAggregationStrategy requestAggregationStrategy) {
        // The header-list limit is announced to clients in the initial SETTINGS frame.
        channel.pipeline()
                .addLast(Http2FrameCodecBuilder.forServer()
                        .initialSettings(new Http2Settings().maxHeaderListSize(PROXY_PROPS.clientMaxHeaderListSizeHttp2()))
                        .build())
                .addLast(new Http2MultiplexHandler(new MCPHttp2ChannelInitializer(proxyConfig, connectionCtx.sslSession(),
                        requestStrategies, requestAggregationStrategy)));
    }

    @Override
    public void configureUpstreamPipeline(ChannelHandlerContext channelHandlerContext, SocketChannel channel, ConnectionContext connectionCtx,
            ResponseStrategies responseStrategies, ResponseAggregationStrategy responseAggregationStrategy) {
        // The window size and header-list limit are sent to the upstream server in the initial
        // SETTINGS frame.
        channel.pipeline()
                .addLast(Http2FrameCodecBuilder.forClient()
                        .initialSettings(new Http2Settings().initialWindowSize(PROXY_PROPS.upstreamInitialWindowSize())
                                .maxHeaderListSize(PROXY_PROPS.upstreamMaxHeaderListSizeHttp2()))
                        .build())
                .addLast(new Http2MultiplexHandler(new ChannelInitializer<Channel>() {
                    // Applies only to streams the upstream peer opens; these get an empty
                    // pipeline. Streams this proxy opens are configured in openStreamAndForward
                    // instead.
                    @Override
                    protected void initChannel(Channel streamChannel) {
                    }
                }));
    }

    @Override
    public void forwardRequest(ChannelHandlerContext ctx, ConnectionContext connectionCtx, ProxyConfig proxyConfig, Object msg) {
        BackendChannel backendChannel = connectionCtx.bChannel();
        ChannelId frontendStreamId = ctx.channel().id();
        // A ProxyRequest reuses the mapped backend stream or opens a new one. HttpContent is
        // written only if a stream is already mapped, and any other message type is not forwarded.
        if (msg instanceof ProxyRequest) {
            Http2StreamChannel existingStream = streamMap.get(frontendStreamId);
            if (existingStream != null) {
                writeAndTriggerRead(existingStream, msg, backendChannel);
            } else {
                openStreamAndForward(ctx, frontendStreamId, connectionCtx, proxyConfig, msg, backendChannel);
            }
        } else if (msg instanceof HttpContent) {
            Http2StreamChannel existingStream = streamMap.get(frontendStreamId);
            if (existingStream != null)
                writeAndTriggerRead(existingStream, msg, backendChannel);
        }
    }

    private void openStreamAndForward(ChannelHandlerContext ctx, ChannelId frontendStreamId, ConnectionContext connectionCtx,
            ProxyConfig proxyConfig, Object msg, BackendChannel backendChannel) {
        ResponseStrategies responseStrategies = proxyConfig.responseStrategies();

        FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy = responseStrategies.filteringStrategy();
        ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy = responseStrategies.modificationStrategy();

        // Throws NoSuchElementException at once, on the caller's thread, if the backend has no
        // channel; no stream is opened then.
        Http2StreamChannelBootstrap h2Bootstrap = new Http2StreamChannelBootstrap(backendChannel.channelOpt()
                .orElseThrow(() -> new NoSuchElementException("No backend channel to write to")));
        h2Bootstrap.open().addListener(f -> {
            // On a failed open, the frontend stream channel is closed, so the client's stream ends
            // rather than waiting.
            if (!f.isSuccess()) {
                log.error("Failed to open HTTP/2 stream for frontend channel {}", frontendStreamId, f.cause());
                ctx.close();
                return;
            }
            Http2StreamChannel streamChannel = (Http2StreamChannel) f.getNow();
            // Mapping before writing lets later HttpContent on this frontend stream find the
            // backend stream.
            streamMap.put(frontendStreamId, streamChannel);
            // Removing on close means a later ProxyRequest on the same frontend id opens a fresh
            // backend stream instead of writing to a closed one.
            streamChannel.closeFuture().addListener(future -> streamMap.remove(frontendStreamId));
            // The stream is already registered here, so the ChannelInitializer runs initChannel as
            // soon as it is added, before the write below.
            streamChannel.pipeline().addLast(new MCPHttp2StreamInitializer(connectionCtx, filteringStrategy, modificationStrategy));
            writeAndTriggerRead(streamChannel, msg, backendChannel);
        });
    }

    private void writeAndTriggerRead(Http2StreamChannel streamChannel, Object msg, BackendChannel backendChannel) {
        ChannelFuture writeFuture = streamChannel.writeAndFlush(msg);
        // FIRE_EXCEPTION_ON_FAILURE sends a write failure into the backend stream's pipeline,
        // where its EXCEPTION_HANDLER is last. The second listener logs the failure and triggers
        // the next frontend read only on success, which the frontend's disabled auto-read depends
        // on.
        writeFuture.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE).addListener((Future<Void> future) -> {
            if (future.isSuccess())
                backendChannel.triggerFrontendRead(future);
            else
                log.error("MCP HTTP/2 stream write failed", future.cause());
        });
    }
}
