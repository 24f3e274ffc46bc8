/*
 * Adds body streaming to the pipeline for one response at a time, only when the inspection
 * strategy asks for it. For a matching response it inserts a ResponseStreamingHandler directly
 * after itself, using the aggregators the strategy supplies for that response. It forwards the
 * unwrapped HttpResponse and removes the handler after the last content chunk. Other messages go
 * through unchanged.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.specific.InspectionStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Dynamically adds and removes ResponseStreamingHandler if stream inspection strategy is willing to execute.
* */

public class ObjectStreamer extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(ObjectStreamer.class);
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    private final InspectionStrategy<ProxyResponse, FullProxyResponse> inspectionStrategy;
    private final ConnectionContext connectionCtx;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ProxyResponse proxyResponse && shouldStream(proxyResponse)) {
            // The handler is inserted before the head is forwarded, so super.channelRead delivers
            // the head to it and every later chunk for this response passes through it.
            beginStreaming(ctx, proxyResponse);
            logStreaming(proxyResponse.ctx().proxyRequest());

            // The raw HttpResponse is forwarded in place of the ProxyResponse wrapper, so the
            // streaming handler gets the head and the chunks as plain HTTP objects.
            super.channelRead(ctx, proxyResponse.response());
            return;
        }
        if (msg instanceof LastHttpContent && isStreaming(ctx)) {
            // The last chunk goes through before the handler is removed, so it also sees the end
            // of the body; removing it first would cut the final chunk from whatever the
            // aggregators compute.
            super.channelRead(ctx, msg);
            endStreaming(ctx);
            return;
        }

        super.channelRead(ctx, msg);
    }

    private boolean shouldStream(ProxyResponse proxyResponse) {
        return inspectionStrategy.willExecuteStrategy(proxyResponse);
    }

    private static void logStreaming(ProxyRequest proxyRequest) {
        SERVER.debug("Response streaming -> {} {}", proxyRequest.header(HttpHeaderNames.HOST), proxyRequest.request().uri());
    }

    private void beginStreaming(ChannelHandlerContext ctx, ProxyResponse proxyResponse) {
        ctx.pipeline()
                .addAfter("OBJECT_STREAMER", "STREAMING_PROXY_RESPONSE_DECODER", new ResponseStreamingHandler(inspectionStrategy.streamingAggregators(proxyResponse), connectionCtx));
    }

    private static void endStreaming(ChannelHandlerContext ctx) {
        if (Objects.nonNull(ctx.pipeline().get("STREAMING_PROXY_RESPONSE_DECODER"))) {
            ctx.pipeline().remove("STREAMING_PROXY_RESPONSE_DECODER");
        }
    }

    /**
     * Streaming state is simply whether the named handler is in the pipeline, with no flag kept in
     * this class.
     */
    private static boolean isStreaming(ChannelHandlerContext ctx) {
        return Objects.nonNull(ctx.pipeline().get("STREAMING_PROXY_RESPONSE_DECODER"));
    }

    public ObjectStreamer(InspectionStrategy<ProxyResponse, FullProxyResponse> inspectionStrategy, ConnectionContext connectionCtx) {
        this.inspectionStrategy = inspectionStrategy;
        this.connectionCtx = connectionCtx;
    }
}
