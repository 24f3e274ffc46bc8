/*
 * Builds the handler pipeline for each HTTP/2 stream channel opened on a backend connection.
 * Frames become HTTP objects, responses are wrapped with the transaction context and decompressed,
 * and each one can be streamed or aggregated. Then it is inspected, filtered, modified and
 * forwarded to the client. The order matters: the streamer and aggregator insert their helpers
 * right after their own names, and the exception handler comes last so it catches errors raised
 * anywhere above it.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.FilteringStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.InspectionStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ModificationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ResponseAggregationStrategy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;

/*
Sets up each HTTP/2 stream channel: frames are translated to HTTP objects
and passed through the response handlers.
*/

public class Http2StreamInitializer extends ChannelInitializer<Channel> {
    private final ConnectionContext connectionCtx;
    /**
     * The filtering and modification strategies are passed in, while the inspection strategy is
     * read from the proxy config each time a stream is set up.
     */
    private final FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy;
    private final ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy;
    private final ProxyConfig proxyConfig;

    @Override
    protected void initChannel(Channel streamChannel) {
        // A new aggregation strategy is built for every stream, combining the filtering and
        // modification strategies so the aggregator can ask whether either of them needs the full
        // body.
        ResponseAggregationStrategy aggregationStrategy = new ResponseAggregationStrategy(filteringStrategy, modificationStrategy);

        ResponseStrategies responseStrategies = proxyConfig.responseStrategies();

        InspectionStrategy<ProxyResponse, FullProxyResponse> inspectionStrategy = responseStrategies.inspectionStrategy();

        // The first codec is built with isServer false, because this is the client side toward the
        // backend, and with header validation switched off. "OBJECT_STREAMER" and
        // "OBJECT_AGGREGATOR" must keep these names, because their handlers look them up to insert
        // helpers; the streamer comes first, so its streaming handler ends up between the two.
        streamChannel.pipeline()
                .addLast(new Http2StreamFrameToHttpObjectCodec(false, false))
                .addLast("PROXY_RESPONSE_CODEC", new ProxyResponseCodec(connectionCtx))
                .addLast("HTTP_CONTENT_DECOMPRESSOR", new HttpContentDecompressor())
                .addLast("TRANSACTION_HANDLER", new TransactionHandler(connectionCtx))
                .addLast("OBJECT_STREAMER", new ObjectStreamer(inspectionStrategy, connectionCtx))
                .addLast("OBJECT_AGGREGATOR", new ObjectAggregator(aggregationStrategy, connectionCtx))
                .addLast("RESPONSE_INSPECTOR", new ResponseInspector(inspectionStrategy))
                .addLast("RESPONSE_FILTER", new ResponseFilter(filteringStrategy, connectionCtx))
                .addLast("RESPONSE_MODIFIER", new ResponseModifier(modificationStrategy))
                .addLast("CONNECTION_HANDLER", new ConnectionHandler(connectionCtx))
                .addLast("RESPONSE_FORWARDER", new ResponseForwarder(connectionCtx))
                .addLast("EXCEPTION_HANDLER", new ExceptionHandler(connectionCtx));
    }

    public Http2StreamInitializer(
            ConnectionContext connectionCtx,
            FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy,
            ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy,
            ProxyConfig proxyConfig
    ) {
        this.connectionCtx = connectionCtx;
        this.filteringStrategy = filteringStrategy;
        this.modificationStrategy = modificationStrategy;
        this.proxyConfig = proxyConfig;
    }
}
