/*
 * Adds full-body aggregation to the pipeline for one response at a time, only when the aggregation
 * strategy asks for it. For a matching response it inserts an HttpObjectAggregator and an
 * AggregatedProxyResponseDecoder directly after itself. It forwards the unwrapped HttpResponse so
 * the aggregator can collect the body, and it removes both helpers once the last content chunk has
 * passed through. Everything else goes through unchanged.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.specific.AggregationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Dynamically adds and removes HttpObjectAggregator if object aggregation strategy is willing to execute.
* */

public class ObjectAggregator extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(ObjectAggregator.class);
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
    /**
     * The size limit is read once, when the class loads, and applies to every aggregator this
     * class inserts.
     */
    private static final int MAX_AGGREGATED_CONTENT_LENGTH = ProxyProps.props().maxBackendAggregationSize();

    private final AggregationStrategy<ProxyResponse> aggregationStrategy;
    private final ConnectionContext connectionCtx;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ProxyResponse proxyResponse && shouldAggregate(proxyResponse)) {
            // The helpers are added before the head is forwarded, so the super.channelRead that
            // follows delivers it straight to the new HttpObjectAggregator.
            beginAggregation(ctx);
            logAggregation(proxyResponse.ctx().proxyRequest());

            // The raw HttpResponse is sent instead of the ProxyResponse because the aggregator
            // only accepts HTTP objects; the decoder then wraps the finished message again as a
            // FullProxyResponse.
            super.channelRead(ctx, proxyResponse.response());
            return;
        }
        if (msg instanceof LastHttpContent && isAggregating(ctx)) {
            // The last chunk is forwarded before the helpers are removed, so the aggregator can
            // finish the message and the decoder can emit it; removing them first would let the
            // chunk skip the aggregator and lose the full response.
            super.channelRead(ctx, msg);
            endAggregation(ctx);
            return;
        }

        super.channelRead(ctx, msg);
    }

    private boolean shouldAggregate(ProxyResponse proxyResponse) {
        return aggregationStrategy.willExecuteStrategy(proxyResponse);
    }

    private static void logAggregation(ProxyRequest proxyRequest) {
        SERVER.debug("Response aggregated -> {} {}", proxyRequest.header(HttpHeaderNames.HOST), proxyRequest.request().uri());
    }

    private void beginAggregation(ChannelHandlerContext ctx) {
        ctx.pipeline().addAfter("OBJECT_AGGREGATOR", "HTTP_OBJECT_AGGREGATOR", new HttpObjectAggregator(MAX_AGGREGATED_CONTENT_LENGTH));
        ctx.pipeline().addAfter("HTTP_OBJECT_AGGREGATOR", "AGGREGATED_PROXY_RESPONSE_DECODER", new AggregatedProxyResponseDecoder(connectionCtx));
    }

    private static void endAggregation(ChannelHandlerContext ctx) {
        // Each helper is removed only if it is still present, so a helper that is already gone
        // does not make remove throw.
        if (Objects.nonNull(ctx.pipeline().get("HTTP_OBJECT_AGGREGATOR"))) {
            ctx.pipeline().remove("HTTP_OBJECT_AGGREGATOR");
        }
        if (Objects.nonNull(ctx.pipeline().get("AGGREGATED_PROXY_RESPONSE_DECODER"))) {
            ctx.pipeline().remove("AGGREGATED_PROXY_RESPONSE_DECODER");
        }
    }

    /**
     * Aggregation state lives only in the pipeline itself: this stream is aggregating exactly
     * while the helper is installed, and the handler holds no flag of its own.
     */
    private static boolean isAggregating(ChannelHandlerContext ctx) {
        return Objects.nonNull(ctx.pipeline().get("HTTP_OBJECT_AGGREGATOR"));
    }

    public ObjectAggregator(AggregationStrategy<ProxyResponse> aggregationStrategy, ConnectionContext connectionCtx) {
        this.aggregationStrategy = aggregationStrategy;
        this.connectionCtx = connectionCtx;
    }
}
