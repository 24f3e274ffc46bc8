package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.http.exceptions.ErrorPageDetails;
import com.zoho.log360.casb.crps.http.exceptions.ErrorResponseException;
import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.specific.RoutingStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles routing of HTTP requests based on the defined routing strategy.
 */
public class RouteHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(RouteHandler.class);

    /**
     * ThreadFactory for creating daemon threads for the executor service.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicLong counter = new AtomicLong(0);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named RouteHandler-0, RouteHandler-1, and so on.
            Thread thread = new Thread(r, "RouteHandler-" + counter.getAndIncrement());
            thread.setDaemon(true); // Make threads daemon to allow JVM shutdown
            return thread;
        }
    };

    /**
     * ExecutorService for handling asynchronous routing tasks.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(THREAD_FACTORY);

    private final RoutingStrategy routingStrategy;
    private final FrontendChannel fChannel;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only full requests the strategy accepts are routed. A routed request stops here and is
        // not passed on; everything else continues.
        if (msg instanceof FullProxyRequest proxyRequest && shouldRoute(proxyRequest)) {
            handleRoute(ctx, proxyRequest);
        } else {
            fireNextHandlerRead(ctx, msg);
        }
    }

    /**
     * Determines if the given proxy request should be handled by the routing strategy.
     *
     * @param proxyRequest the proxy request to evaluate.
     * @return true if the request should be routed, false otherwise.
     */
    private boolean shouldRoute(FullProxyRequest proxyRequest) {
        return routingStrategy.willExecuteStrategy(proxyRequest);
    }

    /**
     * Handles the routing logic for a valid proxy request, executing it asynchronously.
     *
     * @param ctx the channel handler context.
     * @param proxyRequest the proxy request to be routed.
     */
    private void handleRoute(ChannelHandlerContext ctx, FullProxyRequest proxyRequest) {
        // Routing runs on a shared cached pool with no thread limit, off the channel's event loop.
        // exceptionally turns any failure into an error response, so the next stage always
        // receives a response.
        CompletableFuture<FullProxyResponse> response = CompletableFuture.supplyAsync(
                        () -> executeRouting(proxyRequest), EXECUTOR_SERVICE)
                .exceptionally(throwable -> errorResponse(throwable, proxyRequest.ctx()));

        // This runs on the pool thread, or on the calling thread if the future is already done.
        // The request is released only after its response is sent, so this handler owns it once
        // routed.
        response.thenAccept(proxyResponse -> {
            sendResponse(ctx, proxyResponse);
            ReferenceCountUtil.release(proxyRequest.request());
        });
    }

    /**
     * Generates an error response based on the provided throwable.
     *
     * @param throwable the encountered exception.
     * @param ctx the transaction context.
     * @return a full proxy response indicating the error.
     */
    private FullProxyResponse errorResponse(Throwable throwable, TransactionContext ctx) {
        SERVER.info("Error occurred in route handler", throwable);
        // Exceptions thrown inside supplyAsync arrive wrapped in CompletionException, so the cause
        // is inspected. An ErrorResponseException keeps its status and message, and anything else
        // becomes a generic server error. Both responses close the connection.
        if (throwable.getCause() instanceof ErrorResponseException e) {
            return new FullProxyResponse(ctx)
                    .errorResponse(ErrorPageDetails.CONNECT_ERROR, e.getMessage())
                    .status(e.status())
                    .closeConnection();
        } else {
            return new FullProxyResponse(ctx)
                    .status(ProxyException.ErrorCode.SERVER_ERROR.status())
                    .errorResponse(ErrorPageDetails.UNKNOWN_ERROR, "Error occurred in the Reverse Proxy Server")
                    .closeConnection();
        }
    }

    /**
     * Executes the routing strategy on the given proxy request.
     *
     * @param proxyRequest the proxy request to handle.
     * @return the resulting full proxy response.
     */
    @SneakyThrows
    private FullProxyResponse executeRouting(FullProxyRequest proxyRequest) {
        // SneakyThrows lets checked exceptions from the strategy leave the Supplier. They reach
        // exceptionally wrapped.
        return routingStrategy.executeForContent(proxyRequest);
    }

    /**
     * Passes the message to the next handler in the pipeline.
     *
     * @param ctx the channel handler context.
     * @param msg the message to pass to the next handler.
     * @throws Exception if an error occurs during processing.
     */
    private void fireNextHandlerRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        super.channelRead(ctx, msg);
    }

    /**
     * Sends the response back to the client.
     *
     * @param ctx the channel handler context.
     * @param response the full proxy response to send.
     */
    private void sendResponse(ChannelHandlerContext ctx, FullProxyResponse response) {
        fChannel.writeDirect(ctx, response);
    }

    /**
     * Constructs a RouteHandler with the specified routing strategy and frontend channel.
     *
     * @param routingStrategy the strategy to use for routing requests.
     * @param fChannel the frontend channel for sending responses.
     */
    public RouteHandler(RoutingStrategy routingStrategy, FrontendChannel fChannel) {
        this.routingStrategy = routingStrategy;
        this.fChannel = fChannel;
    }
}
