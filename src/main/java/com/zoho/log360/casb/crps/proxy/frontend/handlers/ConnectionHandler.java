/*
 * For each ProxyRequest, acquires a backend channel for the request's host from the connection's
 * pool, connecting it on backendPort if needed, and only then fires the request onward. An already
 * connected backend gets the request forwarded at once. A new connection forwards after the
 * connect succeeds and, for non-WebSocket traffic, after the connection's ALPN promise succeeds.
 * Other messages pass straight through. Activation triggers the first frontend read, and
 * deactivation closes all pooled backends.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.backend.BackendChannel;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.Promise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Connects to the backend and passes the request on to the next handler.
 * 
 * </p>
 * <p>
 * If the request is a websocket request, it forwards the request as soon as
 * the backend is connected, without waiting for ALPN to complete.
 * 
 * </p>
 */

public class ConnectionHandler extends ChannelInboundHandlerAdapter {
    
    private static final Logger log = LoggerFactory.getLogger(ConnectionHandler.class);
    private final ConnectionContext connectionCtx;
    private final int backendPort;

    public ConnectionHandler(ConnectionContext connectionCtx, int backendPort) {
        this.connectionCtx = connectionCtx;
        this.backendPort = backendPort;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        readFrontend(ctx);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        closeBackend();
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ProxyRequest proxyRequest) {
            // The request is forwarded later by connectToBackend, possibly from a connect or ALPN
            // listener, so the return keeps it from being fired twice.
            connectToBackend(ctx, proxyRequest);
            return;
        }
        
        fireNextHandlerRead(ctx, msg);
    }

    private void readFrontend(ChannelHandlerContext ctx) {
        connectionCtx.fChannel().read(ctx);
    }

    private void closeBackend() {
        connectionCtx.bChannelPool().closeAll();
    }

    private void connectToBackend(ChannelHandlerContext ctx, ProxyRequest proxyRequest) {
        var host = proxyRequest.hostName();

        // The pooled channel for the host may or may not be connected yet; isConnected below
        // chooses between forwarding now and connecting first.
        BackendChannel bChannel = connectionCtx.bChannelPool().acquire(host);
        // Taken before connecting; for non-WebSocket requests, the outcome of this promise decides
        // whether the request is forwarded or the frontend is closed.
        Promise<Void> alpnComplete = connectionCtx.alpnComplete();

        if (connectionCtx.isWebsocketRequest()) {
            log.debug("[ConnectionHandler] Set WebSocket target host: {}", host);
        }

        if (bChannel.isConnected()) {
            // Set as the current backend before forwarding, so later handlers see this channel.
            connectionCtx.bChannel(bChannel);
            fireNextHandlerRead(ctx, proxyRequest);
            return;
        }

        // FIRE_EXCEPTION_ON_FAILURE fires the failure into the pipeline of the future's own
        // channel, the backend. The second listener logs the failure and closes the frontend
        // context.
        ChannelFuture connectFuture = bChannel.connect(host, backendPort)
            .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
            .addListener(future -> {
                if(!future.isSuccess()) {
                    log.error(" Backend connection FAILED for host: {}, port: {}", host, backendPort);
                    log.error(" Backend connection failure cause: ", future.cause());
                    ctx.close();
                    return;
                }

                log.debug(" Backend connected successfully to {}:{}", host, backendPort);
                // WebSocket requests go on as soon as the connect succeeds. Others wait for
                // alpnComplete, and if that fails the frontend is closed instead of forwarding.
                if (connectionCtx.isWebsocketRequest()) {
                    fireNextHandlerRead(ctx, proxyRequest);
                } else {
                    alpnComplete.addListener(alpnFuture -> {
                        if (alpnFuture.isSuccess()) {
                            fireNextHandlerRead(ctx, proxyRequest);
                        } else {
                            ctx.close();
                        }
                    });
                }
            });

        // Set right after the connect starts, before it completes, so the context points at the
        // pending backend while the listeners wait.
        connectionCtx.bChannel(bChannel);
    }

    private static void fireNextHandlerRead(ChannelHandlerContext ctx, Object msg) {
        // fireChannelRead passes the message to the next inbound handler after this one, not from
        // the pipeline head.
        ctx.fireChannelRead(msg);
    }

}
