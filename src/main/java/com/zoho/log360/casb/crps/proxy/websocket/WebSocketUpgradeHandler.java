/*
 * Proxies a WebSocket opening handshake from a client channel to a backend channel, then rebuilds
 * both pipelines to relay WebSocket frames. A ProxyRequest read on the frontend goes to
 * handleUpgradeRequest, which waits for the backend to become active if needed. sendUpgradeRequest
 * then strips the Cookie header, sets Host and writes the request. Only after that write succeeds
 * does it add a response modifier and a one-shot listener to the backend pipeline. On a 101 the
 * listener forwards the response, records negotiatedExtensions for installWebSocketDecoders to
 * use, and replays buffered backend messages; any other status is forwarded to the client and the
 * connection closes.
 */
package com.zoho.log360.casb.crps.proxy.websocket;

import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.backend.BackendChannel;
import com.zoho.log360.casb.crps.proxy.backend.handlers.ResponseModifier;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the WebSocket upgrade handshake and then switches both channels
 * to WebSocket frame relay.
 */
public class WebSocketUpgradeHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(WebSocketUpgradeHandler.class);

    /**
     * Supplies the backend channel and the target host name used to rewrite Host.
     */
    private final ConnectionContext connectionCtx;
    /**
     * Source of the response strategies handed to the ResponseModifier on the backend pipeline.
     */
    private final ProxyConfig proxyConfig;
    /**
     * Checked by handleUpgradeRequest to ignore a second request and set by switchToWebSocketMode;
     * volatile so a write in one thread's callback is visible to reads on another.
     */
    private volatile boolean upgradeComplete = false;
    /**
     * Value of the backend 101's Sec-WebSocket-Extensions header, or null when it is absent; a
     * non-empty value switches on extension support in both frame decoders.
     */
    private volatile String negotiatedExtensions = null;

    /**
     * Shared settings, read here only for the maximum frame payload length passed to each frame
     * decoder.
     */
    private static final ProxyProps PROXY_PROPS = ProxyProps.props();


    public WebSocketUpgradeHandler(ConnectionContext connectionCtx, ProxyConfig proxyConfig) {
        this.connectionCtx = connectionCtx;
        this.proxyConfig = proxyConfig;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only a ProxyRequest starts the handshake; every other message is released here and not
        // passed further down the pipeline.
        if (msg instanceof ProxyRequest proxyRequest) {
            handleUpgradeRequest(ctx, proxyRequest);
        } else if (msg instanceof LastHttpContent) {
            // Trailing request content carries nothing the upgrade needs, so it is dropped and its
            // buffer released.
            log.debug("Consuming LastHttpContent (HttpClientCodec handles this automatically)");
            ReferenceCountUtil.release(msg);
        } else {
            log.warn("Unexpected message type: {}", msg.getClass());
            ReferenceCountUtil.release(msg);
        }
    }

    /**
     * Forwards the upgrade request to the backend, waiting for the backend
     * channel to become active if needed.
     */
    private void handleUpgradeRequest(ChannelHandlerContext ctx, ProxyRequest proxyRequest) {
        // Returns without a response, so a repeated request is silently swallowed while
        // upgradeComplete is true.
        if (upgradeComplete) {
            log.warn("Upgrade already complete, ignoring duplicate request");
            return;
        }

        BackendChannel bChannel = connectionCtx.bChannel();
        // A null BackendChannel and an empty channel Optional are treated alike: the client gets
        // an empty 502 and the frontend is closed.
        if (bChannel == null || bChannel.channelOpt().isEmpty()) {
            log.error("No backend channel available for WebSocket upgrade");
            sendUpgradeFailure(ctx, HttpResponseStatus.BAD_GATEWAY);
            return;
        }

        Channel backend = bChannel.channelOpt().get();
        HttpRequest httpRequest = proxyRequest.request();

        log.info("Initiating WebSocket upgrade for URI: {}", httpRequest.uri());
        logUpgradeHeaders(httpRequest);

        // The request cannot be written before the backend connects. A one-shot handler is placed
        // first in the backend pipeline so it sees channelActive before other handlers. It removes
        // itself before sending, so it fires at most once. It then passes the event on so later
        // handlers still observe activation.
        if (!backend.isActive()) {
            log.warn("Backend channel not active yet, will retry when active");
            backend.pipeline().addFirst("WS_ACTIVATION_WAITER", new ChannelInboundHandlerAdapter() {
                @Override
                public void channelActive(ChannelHandlerContext backendCtx) throws Exception {
                    log.debug("Backend channel now active, sending upgrade request");
                    backendCtx.pipeline().remove(this);
                    // ctx here is the frontend context captured from handleUpgradeRequest, so
                    // failures are still reported to the client.
                    sendUpgradeRequest(ctx, backend, httpRequest);
                    super.channelActive(backendCtx);
                }
            });
        } else {
            log.debug("Backend channel active, sending upgrade request");
            sendUpgradeRequest(ctx, backend, httpRequest);
        }
    }
    /**
     * Mutates the request's headers in place before writing it. The backend response listener is
     * added only in the write's success callback, so no listener exists if the write fails.
     */
    private void sendUpgradeRequest(ChannelHandlerContext frontendCtx, Channel backend,
            HttpRequest httpRequest) {
        // Forward client's extension offer as-is to backend
        // Backend needs to see what client wants to decide what to accept
        if (httpRequest.headers().contains(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS)) {
            String extensions = httpRequest.headers().get(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS);
            log.debug("Forwarding Sec-WebSocket-Extensions to backend: {}", extensions);
            // Do NOT remove or modify it - backend needs to see client's offer
        }

        // The client's Cookie header is dropped, so the backend receives the handshake without it.
        if (httpRequest.headers().contains(HttpHeaderNames.COOKIE)) {
            httpRequest.headers().remove(HttpHeaderNames.COOKIE);
        }

        // Point the Host header at the target host
        httpRequest.headers().set(HttpHeaderNames.HOST, connectionCtx.transactionCtx().proxyRequest().hostName());

        log.debug("Sending upgrade request to backend: {} {}",
                httpRequest.method(), httpRequest.uri());

        httpRequest.headers().forEach(header ->
                log.debug("  {}: {}", header.getKey(), header.getValue()));

        // On failure the client gets an empty 502 and its channel closes; on success the backend
        // pipeline is prepared to catch the handshake response.
        backend.writeAndFlush(httpRequest).addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                log.error("Failed to send upgrade request to backend", future.cause());
                sendUpgradeFailure(frontendCtx, HttpResponseStatus.BAD_GATEWAY);
            } else {
                log.debug("Upgrade request forwarded to backend, awaiting 101 response");
                setupBackendUpgradeListener(frontendCtx, backend);
            }
        });
    }

    /**
     * Waits for the backend's upgrade response, buffering any messages that arrive before it.
     */
    private void setupBackendUpgradeListener(ChannelHandlerContext frontendCtx, Channel backend) {
        ResponseStrategies responseStrategies = proxyConfig.responseStrategies();

        // Added before the listener with addLast, so inbound backend messages reach the modifier
        // before WS_UPGRADE_LISTENER sees them.
        backend.pipeline().addLast("WS_RESPONSE_MODIFIER",
                new ResponseModifier(responseStrategies.modificationStrategy()));

        // One-shot handler that resolves the handshake: it forwards a 101 and triggers the
        // pipeline switch, or forwards a rejection, and owns any messages buffered in the
        // meantime.
        backend.pipeline().addLast("WS_UPGRADE_LISTENER", new ChannelInboundHandlerAdapter() {

            // Holds backend messages that are neither a response nor LastHttpContent, in arrival
            // order. They are either replayed after the switch or released on every failure path.
            private final List<Object> bufferedFrames = new ArrayList<>();

            @Override
            public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
                // Hold backend auto-read until the upgrade response has been handled, and request
                // the read that delivers it
                ctx.channel().config().setAutoRead(false);
                ctx.read();
                super.handlerAdded(ctx);
            }

            @Override
            public void channelRead(ChannelHandlerContext backendCtx, Object msg) {
                // Null means the message is not an HTTP response, whether wrapped in a
                // ProxyResponse or not.
                HttpResponse response = extractHttpResponse(msg);

                if (response != null) {
                    log.debug("Received response from backend: {}", response.status());

                    // Only 101 counts as success. For example, a 400 or a 200 from the backend
                    // both take the rejection branch below.
                    if (response.status().equals(HttpResponseStatus.SWITCHING_PROTOCOLS)) {
                        negotiatedExtensions = response.headers().get(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS);
                        // Written through the upgrade handler's own frontend context, so the 101
                        // passes only the handlers between it and the head, which still include
                        // the HTTP encoder at this point.
                        frontendCtx.writeAndFlush(response).addListener((ChannelFutureListener) future -> {
                            if (future.isSuccess()) {
                                // Runs the pipeline rebuild and replay on the backend's event
                                // loop, where its pipeline and bufferedFrames are otherwise
                                // touched. Replay must follow installWebSocketDecoders so that
                                // WS_DEBUG_RAW exists and its next handler is the backend frame
                                // decoder.
                                backendCtx.executor().execute(() -> {
                                    installWebSocketDecoders(frontendCtx, backendCtx);
                                    for (Object bufferedFrame : bufferedFrames) {
                                        try {
                                            // Replay from the raw handler so the frame passes through the new decoder
                                            backend.pipeline().context("WS_DEBUG_RAW").fireChannelRead(bufferedFrame);
                                        } catch (Exception e) {
                                            log.error("Failed to replay buffered frame", e);
                                            ReferenceCountUtil.release(bufferedFrame);
                                        }
                                    }
                                });
                            } else {
                                // The 101 never reached the client, so both channels are closed
                                // and buffered messages released. The removal is guarded because
                                // the handler may already have left the pipeline.
                                if (backendCtx.pipeline().context(this) != null) {
                                    backendCtx.pipeline().remove(this);
                                }
                                frontendCtx.close();
                                backendCtx.close();
                                bufferedFrames.forEach(ReferenceCountUtil::release);
                            }
                        });
                        // The listener stays in place so messages that follow the 101 are still
                        // buffered here; the clean-up in installWebSocketDecoders removes it.
                        // Backend auto-read stays off until installWebSocketDecoders turns it back
                        // on, which keeps further reads paused in the meantime.
                    } else {
                        // The backend's non-101 response is sent to the client unchanged and the
                        // frontend closes once that write completes.
                        log.warn("Backend rejected upgrade with status: {}", response.status());
                        forwardRejectionToClient(frontendCtx, response);
                        backendCtx.pipeline().remove(this);
                        bufferedFrames.forEach(ReferenceCountUtil::release);
                    }
                } else if (msg instanceof LastHttpContent) {
                    // A trailing empty content of the handshake response carries nothing to relay,
                    // so it is released rather than buffered.
                    ReferenceCountUtil.release(msg);
                } else {
                    // Anything else arriving before the pipeline switch, such as data following
                    // the 101, is kept for replay instead of being processed by HTTP-era handlers.
                    log.info("Buffering early message from backend: {}", msg.getClass());
                    bufferedFrames.add(msg);
                }
            }

            /**
             * Helper to extract HttpResponse from ProxyResponse or direct HttpResponse
             */
            private static HttpResponse extractHttpResponse(Object msg) {
                // Unwraps the proxy's response wrapper so both wrapped and plain responses are
                // treated alike.
                if (msg instanceof ProxyResponse proxyResponse) {
                    return proxyResponse.response();
                } else if (msg instanceof HttpResponse response) {
                    return response;
                }
                return null;
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext backendCtx, Throwable cause) {
                // Any error before the switch ends the attempt: an empty 502 goes to the client,
                // the listener and its buffer are discarded, and the backend is closed.
                log.error("Exception while waiting for backend upgrade response", cause);
                sendUpgradeFailure(frontendCtx, HttpResponseStatus.BAD_GATEWAY);
                backendCtx.pipeline().remove(this);
                bufferedFrames.forEach(ReferenceCountUtil::release);
                bufferedFrames.clear();
                backendCtx.close();
            }
        });
    }

    /**
     * Replaces the HTTP handlers on both channels with WebSocket frame codecs
     * and relay handlers.
     */
    private void installWebSocketDecoders(ChannelHandlerContext frontendCtx, ChannelHandlerContext backendCtx){
        
        // Called on the backend event loop once the 101 has been flushed to the client.
        Channel frontend = frontendCtx.channel();
        Channel backend = backendCtx.channel();

        // Cleanup must come first: it removes the HTTP codecs, WS_RESPONSE_MODIFIER and
        // WS_UPGRADE_LISTENER. The handlers then added with addLast land after the kept SSL
        // handler and the frontend's CLIENT_DATA_READER.
        try {
            // STEP 1: Clean up all HTTP-specific handlers
            cleanupPipeline(frontend, true);
            // Backend cleanup keeps only SSL handlers, since CLIENT_DATA_READER is retained only
            // for the frontend.
            cleanupPipeline(backend, false);

            // STEP 2: Determine extension support
            boolean allowExtensions = negotiatedExtensions != null && !negotiatedExtensions.isEmpty();

            // STEP 3: Install WebSocket frame codecs on FRONTEND (client frames are masked)
            frontend.pipeline().addLast("WS_FRAME_DECODER",
                new WebSocket13FrameDecoder(true, allowExtensions, PROXY_PROPS.maxFramePayloadLength()));

            // Frames written to the client are sent unmasked, as server-to-client frames are.
            frontend.pipeline().addLast("WS_FRAME_ENCODER", new WebSocket13FrameEncoder(false));

            // Pass-through placed just before the backend decoder; the 101 callback replays
            // buffered messages from this context, so they enter at the decoder.
            backend.pipeline().addLast("WS_DEBUG_RAW", new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                    super.channelRead(ctx, msg);
                }
                });

            // STEP 4: Install WebSocket frame codecs on BACKEND (server frames are unmasked)
            backend.pipeline().addLast("WS_FRAME_DECODER",
                new WebSocket13FrameDecoder(false, allowExtensions, PROXY_PROPS.maxFramePayloadLength()));

            // Frames written to the backend are masked, as a client must mask frames sent to a
            // server.
            backend.pipeline().addLast("WS_FRAME_ENCODER", new WebSocket13FrameEncoder(true));
            
            // STEP 5: Install bidirectional proxy handlers
            frontend.pipeline().addLast("WS_PROXY_HANDLER", 
                new WebSocketProxyHandler(backend, false));

            // Each relay handler is given the opposite channel, so frames decoded on one side are
            // written to the other.
            backend.pipeline().addLast("WS_PROXY_HANDLER", 
                new WebSocketProxyHandler(frontend, true));

            // Auto-read was turned off on the backend when the upgrade listener was added; reads
            // resume only after both pipelines are fully rebuilt.
            backend.config().setAutoRead(true);
            frontend.config().setAutoRead(true);
            
            // Requests an immediate read on each side instead of waiting for the next auto-read
            // cycle.
            backendCtx.read();
            frontendCtx.read();

        } catch (Exception e) {
            // A failure part-way leaves mixed pipelines, so both connections are closed.
            log.error("Failed to install WebSocket decoders", e);
            frontend.close();
            backend.close();
        }
    }

    /**
     * Records the negotiated extensions and forwards the 101 response to the client
     * before switching to WebSocket mode.
     */
    private void handle101Response(ChannelHandlerContext frontendCtx,
            ChannelHandlerContext backendCtx,
            HttpResponse response, List<Object> bufferedFrames) {

        if (response.headers().contains(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS)) {
            negotiatedExtensions = response.headers().get(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS);
        } else {
            log.debug("No WebSocket extensions negotiated");
        }

        frontendCtx.channel().writeAndFlush(response).addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                log.error("Failed to forward 101 response to client", future.cause());
                frontendCtx.close();
                backendCtx.close();
                bufferedFrames.forEach(ReferenceCountUtil::release);
            } else {
                log.info("Successfully sent 101 response to client, switching to WebSocket mode");
                switchToWebSocketMode(frontendCtx, backendCtx, bufferedFrames);
            }
        });
    }

    /**
     * Replaces the HTTP handlers with WebSocket frame handling after the 101 response
     * has been sent, then replays buffered frames.
     */
    private void switchToWebSocketMode(ChannelHandlerContext frontendCtx,
            ChannelHandlerContext backendCtx,
            List<Object> bufferedFrames) {
        
        upgradeComplete = true;
        
        Channel frontend = frontendCtx.channel();
        Channel backend = backendCtx.channel();

        try {
            // STEP 1: Clean up all HTTP-specific handlers
            cleanupPipeline(frontend, true);
            cleanupPipeline(backend, false);

            // STEP 2: Determine extension support
            boolean allowExtensions = negotiatedExtensions != null && !negotiatedExtensions.isEmpty();

            // STEP 3: Install WebSocket frame codecs on FRONTEND (client frames are masked)
            frontend.pipeline().addLast("WS_FRAME_DECODER",
                new WebSocket13FrameDecoder(true, allowExtensions, PROXY_PROPS.maxFramePayloadLength()));
            
            frontend.pipeline().addLast("WS_FRAME_ENCODER", new WebSocket13FrameEncoder(false));

            // STEP 4: Install WebSocket frame codecs on BACKEND (server frames are unmasked)
            backend.pipeline().addLast("WS_FRAME_DECODER", 
                new WebSocket13FrameDecoder(false, allowExtensions, PROXY_PROPS.maxFramePayloadLength()));
            
            backend.pipeline().addLast("WS_FRAME_ENCODER", new WebSocket13FrameEncoder(true));

            // STEP 5: Install bidirectional proxy handlers
            frontend.pipeline().addLast("WS_PROXY_HANDLER", 
                new WebSocketProxyHandler(backend, false));

            backend.pipeline().addLast("WS_PROXY_HANDLER", 
                new WebSocketProxyHandler(frontend, true));

            // STEP 6: Replay any buffered WebSocket frames
            if (!bufferedFrames.isEmpty()) {
                for (Object bufferedFrame : bufferedFrames) {
                    backendCtx.fireChannelRead(bufferedFrame);
                }
            }

            frontend.config().setAutoRead(true);

            backend.config().setAutoRead(true);
            // Resume reading
            frontendCtx.read();
            backendCtx.read();

            log.info("WebSocket mode activated, frame relay established");

        } catch (Exception e) {
            log.error("Failed to switch to WebSocket mode", e);
            frontend.close();
            backend.close();
            bufferedFrames.forEach(ReferenceCountUtil::release);
        }
    }
    
    /**
     * Removes every handler from the pipeline except those kept by shouldKeepHandler.
     */
    private static void cleanupPipeline(Channel channel, boolean isFrontend) {
        // Iterates over a copy of the handler names so removals inside the loop do not disturb it.
        ChannelPipeline pipeline = channel.pipeline();
        List<String> handlerNames = new ArrayList<>(pipeline.names());

        for (String handlerName : handlerNames) {
            // Only names matched exactly by shouldKeepHandler survive, so a renamed SSL handler
            // would be removed.
            if (shouldKeepHandler(handlerName, isFrontend)) {
                continue;
            }
            removeHandlerIfExists(pipeline, handlerName);
        }
    }
    
    /**
     * Determine if handler should be kept during WebSocket upgrade.
     * Keeps the SSL handlers, the frontend's CLIENT_DATA_READER and the pipeline
     * head and tail; everything else is removed.
     */
    private static boolean shouldKeepHandler(String handlerName, boolean isFrontend) {
        // Keep SSL handlers, named "SSL_HANDLER" or "SslHandler#0"
        if (handlerName.equals("SSL_HANDLER") || handlerName.equals("SslHandler#0")) {
            // "SslHandler#0" is the name a pipeline generates for the first SslHandler added
            // without a name.
            return true;
        }
        
        // Keep the frontend's client data reader
        if (isFrontend && handlerName.equals("CLIENT_DATA_READER")) {
            // CLIENT_DATA_READER is kept on the frontend only; on the backend a handler with that
            // name is removed.
            return true;
        }

        // Always keep pipeline internals
        if (handlerName.equals("DefaultChannelPipeline$HeadContext#0") ||
                handlerName.equals("DefaultChannelPipeline$TailContext#0")) {
            // Head and tail are matched by their generated context names, so cleanup never tries
            // to remove them.
            return true;
        }

        // Remove everything else
        return false;
    }
    
    /**
     * Looks the handler up by name before removing it. A failure, for instance if it was removed
     * meanwhile, is logged at trace and ignored, so cleanup carries on with the remaining names.
     */
    private static void removeHandlerIfExists(ChannelPipeline pipeline, String handlerName) {
        try {
            if (pipeline.get(handlerName) != null) {
                pipeline.remove(handlerName);
                log.trace("Removed handler: {}", handlerName);
            }
        } catch (Exception e) {
            log.trace("Handler {} not found or already removed", handlerName);
        }
    }

    private static void forwardRejectionToClient(ChannelHandlerContext frontendCtx,
            HttpResponse response) {
        // ChannelFutureListener.CLOSE closes the frontend once the write completes, whether or not
        // the write succeeded.
        frontendCtx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Sends a bodiless response with Content-Length 0 so the client can finish reading it, then
     * closes the channel after the write completes.
     */
    private static void sendUpgradeFailure(ChannelHandlerContext ctx, HttpResponseStatus status) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    private static void logUpgradeHeaders(HttpRequest request) {
        // The guard skips the header lookups entirely when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Upgrade Headers:");
            log.debug("Upgrade: {}", request.headers().get(HttpHeaderNames.UPGRADE));
            log.debug("Connection: {}", request.headers().get(HttpHeaderNames.CONNECTION));
            log.debug("Sec-WebSocket-Key: {}", request.headers().get(HttpHeaderNames.SEC_WEBSOCKET_KEY));
            log.debug("Sec-WebSocket-Version: {}", request.headers().get(HttpHeaderNames.SEC_WEBSOCKET_VERSION));
            log.debug("Sec-WebSocket-Protocol: {}",
                    request.headers().get(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Frontend errors during the upgrade get an empty 500 and the channel closes; the
        // exception is not passed further down the pipeline.
        log.error("Exception during WebSocket upgrade", cause);
        sendUpgradeFailure(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
    }
}
