/*
 * Starts and stops the client-facing Netty server. start builds the parent and child event-loop
 * groups and the bootstrap, then binds the HTTP and/or HTTPS port according to the listen mode,
 * blocking until each bind finishes. If binding throws, the groups are shut down and the error is
 * rethrown. stop needs a finished start, because it reads the bind results and bootstrap stored
 * there; it closes the listeners and then shuts down the groups.
 */
package com.zoho.log360.casb.crps.proxy.frontend;

import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class ProxyFrontend {

    private static final Logger log = LoggerFactory.getLogger(ProxyFrontend.class);

    private final ProxyConfig proxyConfig;

    /**
     * Kept so shutdown can reach both event-loop groups through its config.
     */
    private ServerBootstrap serverBootstrap;
    /**
     * Each entry is null when its port is disabled by the listen mode.
     */
    private BindFutures bindFutures;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    public void start() throws InterruptedException{

        // The parent group accepts connections; the child group runs the pipelines of the accepted
        // channels.
        NioEventLoopGroup parentGroup = newEventLoopGroup(proxyConfig.threadCounts().parentThreads(),"ProxyFrontend-Parent-Group");
        NioEventLoopGroup childGroup  = newEventLoopGroup(proxyConfig.threadCounts().childThreads(),"ProxyFrontend-Child-Group");

        serverBootstrap = new ServerBootstrap()
                .group(parentGroup,childGroup)
                .channel(NioServerSocketChannel.class)
                /*
                 * All accepted client channels are created with auto-read disabled.
                 * This prevents the channel from immediately triggering channelReadComplete upon connection,
                 * and ensures that data is only read when explicitly requested by the event loop or a specific handler.
                 */
                .childOption(ChannelOption.AUTO_READ, false);
        // One initializer serves both ports.
        serverBootstrap.childHandler(new FrontendChannelInitializer(proxyConfig));
        
        SERVER.info("ProxyFrontend started with {} parentThreads",proxyConfig.threadCounts().parentThreads());
        SERVER.info("ProxyFrontend started with {} childThreads",proxyConfig.threadCounts().childThreads());

        try {
            // sync makes a failed bind throw here instead of failing quietly later.
            startFrontendServer(serverBootstrap, proxyConfig.httpPort(), proxyConfig.httpsPort());
        } catch (Throwable t) {
            // Shutting down the groups also closes any listener that was already bound.
            shutdownEventLoopGroups();
            throw t;
        }

        logServerStartResult();
    }

    private NioEventLoopGroup newEventLoopGroup(int threadCount, String name) {
        var threadFactory = new DefaultThreadFactory(name);
        return new NioEventLoopGroup(threadCount, threadFactory);
    }

    public void stop() throws InterruptedException {

        // The null checks skip ports the listen mode left unbound.
        if (bindFutures.http() != null) {
            bindFutures.http().channel().close().sync();
        }
        if (bindFutures.https() != null) {
            bindFutures.https().channel().close().sync();
        }

        // Listeners are closed first, so no new connections arrive while the groups shut down.
        shutdownEventLoopGroups();
    }

    private void startFrontendServer(ServerBootstrap serverBootstrap, int httpPort, int httpsPort) throws InterruptedException {
        String mode = listenMode();
        SERVER.info("ProxyFrontend listen mode: {}", mode);

        // Example: mode https gives httpEnabled false and httpsEnabled true, so only httpsPort is
        // bound.
        boolean httpEnabled = mode.equals("both") || mode.equals("http");
        boolean httpsEnabled = mode.equals("both") || mode.equals("https");

        // Binds run one after the other; if the HTTPS bind throws after HTTP bound, this field is
        // never assigned and start's group shutdown closes the HTTP listener.
        bindFutures = new BindFutures(
                httpEnabled ? serverBootstrap.bind(httpPort).sync() : null,
                httpsEnabled ? serverBootstrap.bind(httpsPort).sync() : null
        );
    }

    private String listenMode() {
        String raw = proxyConfig.listenMode();
        // Example: " HTTPS " becomes https; null becomes empty text, which falls back to both.
        String mode = raw == null ? "" : raw.trim().toLowerCase();
        if (!mode.equals("http") && !mode.equals("https") && !mode.equals("both")) {
            // Empty text falls back to both without a warning; only unknown non-empty text is
            // logged.
            if (!mode.isEmpty()) {
                SERVER.warn("Unknown listen mode '{}', defaulting to 'both'", raw);
            }
            return "both";
        }
        return mode;
    }

    /**
     * Non-blocking: registers listeners that log the bind result for each bound port.
     * The bind futures have already been synced at this point, so this only confirms it.
     */
    private void logServerStartResult(){

        int httpPort = proxyConfig.httpPort();
        int httpsPort = proxyConfig.httpsPort();

        // The futures are already complete, so Netty notifies these listeners without waiting.
        if (bindFutures.http() != null)
            bindFutures.http().addListener(future -> logBinding(future.isSuccess(), httpPort));
        if (bindFutures.https() != null)
            bindFutures.https().addListener(future -> logBinding(future.isSuccess(), httpsPort));
    }

    private void logBinding(boolean isSuccess, int port){
        String successMsgFormat = "ProxyServer running on port %s";
        String failureMsgFormat = "Failed to bind server on port %s";
        if(isSuccess) SERVER.info(successMsgFormat.formatted(port));
        else SERVER.info(failureMsgFormat.formatted(port));
    }

    private void shutdownEventLoopGroups() throws InterruptedException {
        // Parent group first, then child group; each sync waits until that group has terminated.
        serverBootstrap.config().group().shutdownGracefully().sync();
        serverBootstrap.config().childGroup().shutdownGracefully().sync();
    }

    private record BindFutures(ChannelFuture http, ChannelFuture https) {}

}
