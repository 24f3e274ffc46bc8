/*
 * Builds the handler pipeline for each new backend socket. When trace logging for SERVER_OUT is
 * on, an events logger goes at the very front. For a WebSocket upgrade, the whole HTTP/1 chain is
 * added at once: TLS, HTTP client codec, proxy response codec and transaction handler. Other
 * requests get only TLS and an upstream ALPN handler. That handler receives the literal HTTP/1.1
 * protocol name, the channel and the connection context. Handlers are registered under
 * HandlerNameConstants names, so later code can find them by name.
 */
package com.zoho.log360.casb.crps.proxy.backend;

import static com.zoho.log360.casb.crps.proxy.backend.HandlerNameConstants.EVENTS_LOGGER;
import static com.zoho.log360.casb.crps.proxy.backend.HandlerNameConstants.HTTP_CLIENT_CODEC;
import static com.zoho.log360.casb.crps.proxy.backend.HandlerNameConstants.PROXY_RESPONSE_CODEC;
import static com.zoho.log360.casb.crps.proxy.backend.HandlerNameConstants.SSL_HANDLER;
import static com.zoho.log360.casb.crps.proxy.backend.HandlerNameConstants.TRANSACTION_HANDLER;
import static com.zoho.log360.casb.crps.proxy.backend.HandlerNameConstants.UPSTREAM_ALPN_HANDLER;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ChannelEventsLogger;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ProxyResponseCodec;
import com.zoho.log360.casb.crps.proxy.backend.handlers.SslHandler;
import com.zoho.log360.casb.crps.proxy.backend.handlers.TransactionHandler;
import com.zoho.log360.casb.crps.proxy.backend.handlers.UpstreamALPNHandler;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.ssl.ApplicationProtocolNames;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
@RequiredArgsConstructor
public class BackendChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final ProxyConfig proxyConfig;
    private final ConnectionContext connectionCtx;
    /**
     * Read once when the class loads and shared by all initializers.
     */
    private static final ProxyProps PROXY_PROPS =ProxyProps.props();

    /**
     * Logger for socket events
     */
    private static final Logger SERVER =LoggerFactory.getLogger("SERVER_OUT");

    @Override
    protected void initChannel(SocketChannel channel) {
        // The check runs for each channel, so changing the trace level affects only channels
        // created afterwards. addFirst lets the logger see events before any other handler.
        if (SERVER.isTraceEnabled())
            channel.pipeline().addFirst(EVENTS_LOGGER, CHANNEL_EVENTS_LOGGER);

        // Only this branch installs the HTTP codec directly.
        if (connectionCtx.isWebsocketRequest()) {
            log.debug("Initializing backend channel for WebSocket upgrade");
            channel.pipeline()
                    .addLast(SSL_HANDLER, new SslHandler(connectionCtx,proxyConfig.backendPort()))
                    .addLast(HTTP_CLIENT_CODEC,new HttpClientCodec(PROXY_PROPS.maxUpstreamInitialLineLength(),PROXY_PROPS.upstreamMaxHeaderListSizeHttp1(), PROXY_PROPS.maxUpstreamChunkSize()))
                    .addLast(PROXY_RESPONSE_CODEC,new ProxyResponseCodec(connectionCtx))
                    .addLast(TRANSACTION_HANDLER,new TransactionHandler(connectionCtx));
        } else {
            // Only TLS and ALPN are added here.
            channel.pipeline()
                    .addLast(SSL_HANDLER, new SslHandler(connectionCtx,proxyConfig.backendPort()))
                    .addLast(UPSTREAM_ALPN_HANDLER,new UpstreamALPNHandler(ApplicationProtocolNames.HTTP_1_1,proxyConfig,channel,connectionCtx));
        }


    }
    /**
     * One logger instance is reused for every backend channel's pipeline.
     */
    private static final ChannelEventsLogger CHANNEL_EVENTS_LOGGER = new ChannelEventsLogger();
}
