/*
 * Builds the handler pipeline for each accepted client socket on both listening ports. The SSL
 * session is chosen by the local port, so one initializer serves HTTP and HTTPS. The connection
 * context and backend are created first so every handler shares them. Handlers are added in this
 * order: SSL, an ALPN handler for HTTPS only, then the client data reader. Only plain HTTP gets
 * its http/1.1 handlers configured here, placed relative to the client data reader.
 */
package com.zoho.log360.casb.crps.proxy.frontend;

import com.zoho.log360.casb.crps.proxy.backend.ProxyBackend;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.ChannelEventsLogger;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.ClientALPNHandler;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.ClientDataReader;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.SslHandler;
import com.zoho.log360.casb.crps.proxy.protocol.Protocol;
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RequestAggregationStrategy;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
@RequiredArgsConstructor
public class FrontendChannelInitializer extends ChannelInitializer<SocketChannel> {
	
	/**
	 * One instance is added to the pipeline of every traced channel.
	 */
	private final static ChannelEventsLogger CHANNEL_EVENTS_LOGGER = new ChannelEventsLogger();
	private final static Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
	private final ProxyConfig proxyConfig;
	
	@Override
	public void initChannel(SocketChannel channel) {
		
		// The local port tells the HTTP listener apart from the HTTPS listener, and it picks the
		// SSL session.
		int port = channel.localAddress().getPort();
		var sslManager = proxyConfig.sslManager();
		SslSession sslSession = sslManager.newSession(port);
		
		FrontendChannel fChannel = new FrontendChannel(channel);
		
		// Load up base connection ctx
		ConnectionContext connectionCtx = new ConnectionContext(sslSession, fChannel);
		
		// Load up proxy backend
		ProxyBackend proxyBackend = ProxyBackend.create(proxyConfig, connectionCtx, fChannel);
		// Set before any handler is added, so handlers find the pool in the context.
		connectionCtx.bChannelPool(proxyBackend.bChannelPool());
	
		// Added for every connection, including plain HTTP; its behavior comes from the session.
		channel.pipeline()
				// FRONTEND SSL HANDLER
				.addLast(HandlerNameConstants.SSL_HANDLER, new SslHandler(sslSession));
		
		// CLIENT-PROXY ALPN HANDLER 
		if(sslSession.isHttps()) {
			// For HTTPS, the handler gets http/1.1 plus the config and context; no protocol
			// pipeline is configured here.
			channel.pipeline()
				.addLast(HandlerNameConstants.CLIENT_ALPN_HANDLER, 
						new ClientALPNHandler("http/1.1", proxyConfig, channel, connectionCtx));
		}
		
		channel.pipeline()
				// CLIENT DATA READER
				.addLast(HandlerNameConstants.CLIENT_DATA_READER, new ClientDataReader(connectionCtx, proxyConfig.backendPort()));
		
		if(!sslSession.isHttps()) {
			var requestStrategies 		= proxyConfig.requestStrategies();
			var aggregationStrategy 	= new RequestAggregationStrategy(requestStrategies.routingStrategy(),
					requestStrategies.filteringStrategy(), requestStrategies.modificationStrategy(), proxyConfig.appHandlers());
			// The http/1.1 handlers are positioned using the context of CLIENT_DATA_READER, which
			// must already be in the pipeline.
			Protocol.getProtocolHandler("http/1.1").configureClientPipeline(
					channel.pipeline().context(HandlerNameConstants.CLIENT_DATA_READER), proxyConfig, channel,
					connectionCtx, requestStrategies, aggregationStrategy);
		}

		// Checked per connection, so changing the log level affects only new connections; addFirst
		// puts the logger ahead of the SSL handler.
		if (SERVER.isTraceEnabled())
            channel.pipeline().addFirst(HandlerNameConstants.EVENTS_LOGGER, CHANNEL_EVENTS_LOGGER);
	}

}
