package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates only the requests the strategy selects, by inserting an HttpObjectAggregator right
 * after this handler and removing it once that request's LastHttpContent has passed. This handler
 * must be registered as "OBJECT_AGGREGATOR", or addAfter throws NoSuchElementException.
 */
public class ObjectAggregator extends ChannelInboundHandlerAdapter {

    /**
     * Logger instance for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(ObjectAggregator.class);

    /**
     * Logger instance for server-related activities.
     */
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    /**
     * Maximum size of the aggregated content, configured via properties.
     */
    private static final int MAX_AGGREGATED_CONTENT_LENGTH = ProxyProps.props().maxFrontendAggregationSize();

    /**
     * Strategy to determine whether requests should be aggregated.
     */
    private final RequestAggregationStrategy aggregationStrategy;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The aggregator is added before the read is passed on. The raw HttpRequest, not the
        // ProxyRequest wrapper, is forwarded so the new aggregator gets a message it can start
        // aggregating from.
        if (msg instanceof ProxyRequest proxyRequest && shouldAggregate(proxyRequest)) {
            beginAggregation(ctx);
            logAggregation(proxyRequest);
            super.channelRead(ctx, proxyRequest.request());
        } else if (msg instanceof LastHttpContent && isAggregating(ctx)) {
            // The last chunk is passed on first so the aggregator completes the full message
            // before it is removed.
            super.channelRead(ctx, msg);
            endAggregation(ctx);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    /**
     * Determines whether the given request should be aggregated.
     *
     * @param proxyRequest The request to evaluate for aggregation.
     * @return true if the request should be aggregated; false otherwise.
     */
    private boolean shouldAggregate(ProxyRequest proxyRequest) {
        return aggregationStrategy.willExecuteStrategy(proxyRequest);
    }

    /**
     * Begins the aggregation process by adding the HttpObjectAggregator to the pipeline.
     *
     * @param ctx The channel handler context for the current pipeline.
     */
    private void beginAggregation(ChannelHandlerContext ctx) {
        // Adding while one is already present throws IllegalArgumentException for the duplicate
        // name.
        ctx.pipeline().addAfter("OBJECT_AGGREGATOR", "HTTP_OBJECT_AGGREGATOR",
                new HttpObjectAggregator(MAX_AGGREGATED_CONTENT_LENGTH));
    }

    /**
     * Ends the aggregation process by removing the HttpObjectAggregator from the pipeline.
     *
     * @param ctx The channel handler context for the current pipeline.
     */
    private static void endAggregation(ChannelHandlerContext ctx) {
        // Removing by an absent name throws NoSuchElementException, hence the check.
        if (ctx.pipeline().get("HTTP_OBJECT_AGGREGATOR") != null) {
            ctx.pipeline().remove("HTTP_OBJECT_AGGREGATOR");
        }
    }

    /**
     * Checks if the aggregation process is currently active.
     *
     * @param ctx The channel handler context for the current pipeline.
     * @return true if aggregation is active; false otherwise.
     */
    private boolean isAggregating(ChannelHandlerContext ctx) {
        // The aggregator's presence in the pipeline is the only aggregation state. No field is
        // kept.
        return Objects.nonNull(ctx.pipeline().get("HTTP_OBJECT_AGGREGATOR"));
    }

    /**
     * Logs the start of aggregation for debugging purposes.
     *
     * @param proxyRequest The request being aggregated.
     */
    private static void logAggregation(ProxyRequest proxyRequest) {
        SERVER.debug("Request aggregated -> {} {}",
                proxyRequest.request().headers().get(HttpHeaderNames.HOST),
                proxyRequest.request().uri());
    }

    /**
     * Constructor to initialize the ObjectAggregator with a given aggregation strategy.
     *
     * @param aggregationStrategy The strategy to determine whether requests should be aggregated.
     */
    public ObjectAggregator(RequestAggregationStrategy aggregationStrategy) {
        this.aggregationStrategy = aggregationStrategy;
    }
}
