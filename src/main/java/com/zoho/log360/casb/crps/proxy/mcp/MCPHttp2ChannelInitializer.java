/*
 * Builds the frontend handler pipeline for each inbound HTTP/2 stream child channel. The stream is
 * wrapped in its own FrontendChannel, ConnectionContext and ProxyBackend, and the backend channel
 * pool is shared into the context. Auto-read is then turned off, and the handlers are installed in
 * processing order: frame-to-HTTP conversion, MCP detection and activation, bandwidth, request
 * codec, transaction, aggregation, auth, routing, filtering, app-specific handling, modification,
 * flow control, connection, forwarding and exception handling. The config, SSL session and
 * strategies come from the constructor and are shared by every stream this initializer sets up.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.filters.request.filters.AuthenticationHandler;
import com.zoho.log360.casb.crps.proxy.backend.ProxyBackend;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;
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
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;
import io.netty.handler.flow.FlowControlHandler;

/**
 * Passed to Http2MultiplexHandler by MCPHttp2ProtocolHandler, so initChannel runs once for each
 * new frontend stream channel.
 */
public class MCPHttp2ChannelInitializer extends ChannelInitializer<Channel> {

	private final ProxyConfig proxyConfig;
	private final SslSession sslSession;
	private final RequestStrategies requestStrategies;
	private final RequestAggregationStrategy aggregationStrategy;

	@Override
	protected void initChannel(Channel streamChannel) {

		// Channel, context and backend are created fresh here, so no per-request state is shared
		// between streams of one connection.
		FrontendChannel fChannel = new FrontendChannel(streamChannel);
		ConnectionContext connectionCtx = new ConnectionContext(sslSession, fChannel);

		ProxyBackend proxyBackend = ProxyBackend.create(proxyConfig, connectionCtx, fChannel);
		TransactionStrategy transactionStrategy = requestStrategies.transactionStrategy();

		// The context needs the backend's pool before any handler below receives it and uses it.
		connectionCtx.bChannelPool(proxyBackend.bChannelPool());

		// With auto-read off, the stream reads only when a read is requested, for example after
		// MCPHttp2ProtocolHandler's successful backend write calls triggerFrontendRead.
		streamChannel.config().setAutoRead(false);

		// Handler names are contracts. MCPPipelineActivator removes AUTH_HANDLER and
		// REQUEST_FILTER, inserts after MCP_PIPELINE_ACTIVATOR and replaces PROXY_REQUEST_CODEC by
		// name. MCP_REQUEST_DETECTOR sits ahead of it so the flag is set first, and the codec's
		// true argument selects server mode.
		streamChannel.pipeline()
				.addLast(new Http2StreamFrameToHttpObjectCodec(true))
				.addLast("MCP_REQUEST_DETECTOR", new MCPRequestDetector(connectionCtx))
				.addLast("MCP_PIPELINE_ACTIVATOR", new MCPPipelineActivator(transactionStrategy, sslSession))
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

	/**
	 * Holds only shared, per-connection inputs; every per-stream object is built in initChannel.
	 */
	public MCPHttp2ChannelInitializer(ProxyConfig proxyConfig, SslSession sslSession, RequestStrategies requestStrategies,
									  RequestAggregationStrategy aggregationStrategy) {
		this.proxyConfig = proxyConfig;
		this.sslSession = sslSession;
		this.requestStrategies = requestStrategies;
		this.aggregationStrategy = aggregationStrategy;
	}
}
