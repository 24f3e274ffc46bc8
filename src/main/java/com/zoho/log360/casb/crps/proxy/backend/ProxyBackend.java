/*
 * Creates the outbound side for one frontend connection. It builds a bootstrap on the frontend
 * channel's own event loop, records a new ALPN-completion promise in the connection context, and
 * makes a channel pool that shares the bootstrap. The bootstrap's handler is the backend
 * initializer, which every channel connected through the pool then runs.
 */
package com.zoho.log360.casb.crps.proxy.backend;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Promise;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class ProxyBackend {

    /**
     * Read once at class load and used in milliseconds as CONNECT_TIMEOUT_MILLIS.
     */
    private static final int CONNECT_TIMEOUT = ProxyProps.props().connectTimeout();

    private final Bootstrap bootstrap;
    private final BackendChannelPool bChannelPool;

    public static ProxyBackend create(ProxyConfig proxyConfig, ConnectionContext connectionCtx, FrontendChannel fChannel) {

        // Sharing the frontend's event loop keeps both sides on one thread. With AUTO_READ off,
        // nothing is read until read is called on the channel.
        final Bootstrap bootstrap = new Bootstrap()
                .group(fChannel.channel().eventLoop())
                .channel(NioSocketChannel.class)
                .option(ChannelOption.AUTO_READ, false)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT);

        // The group is the frontend's event loop, so next returns that loop and the promise
        // completes on it.
        final Promise<Void> alpnComplete =bootstrap.config().group().next().newPromise();
        connectionCtx.alpnComplete(alpnComplete);

        BackendChannelPool bChannelPool = new BackendChannelPool(bootstrap,fChannel, proxyConfig.backendPort());
        // The handler is set after the pool is built; this still works because the pool only
        // connects later through the same bootstrap.
        bootstrap.handler(
                new BackendChannelInitializer(proxyConfig,connectionCtx)
        );

        return new ProxyBackend(bootstrap,bChannelPool);
    }
}
