/*
 * Blocks requests the filtering strategy rejects and answers them directly with the strategy's
 * error response instead of passing them on. The header check runs on every ProxyRequest, and the
 * content check runs only on a FullProxyRequest. When a streamed request is blocked, the
 * isBlocking flag drops its later content chunks up to and including the LastHttpContent.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.specific.FilteringStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestFilter extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(RequestFilter.class);

    private final FilteringStrategy<ProxyRequest, FullProxyRequest> filteringStrategy;
    private final FrontendChannel fChannel;

    /**
     * Per-stream state, true from a blocked streamed request's header until its LastHttpContent.
     * Each channel therefore needs its own handler instance.
     */
    private boolean isBlocking = false;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ProxyRequest request && shouldBlockRequest(request)) {
            // A FullProxyRequest already carries its whole body, so no chunks follow and blocking
            // is not entered.
            if (!(request instanceof FullProxyRequest)) {
                beginBlocking();
            }
            logFiltering(request);
            sendErrorResponse(request);
            // The request is not forwarded, so its underlying Netty message is released here.
            ReferenceCountUtil.release(request.request());
        } else if (msg instanceof LastHttpContent && isBlocking) {
            endBlocking();
            ReferenceCountUtil.release(msg);
        } else if (isBlocking) {
            // Content of a blocked request is dropped
            ReferenceCountUtil.release(msg);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    private boolean shouldBlockRequest(ProxyRequest request) throws Exception {
        // A header block returns at once and skips the content check, which needs an aggregated
        // body.
        if (filteringStrategy.executeForHeader(request)) {
            return true;
        }
        return request instanceof FullProxyRequest fullProxyRequest && filteringStrategy.executeForContent(fullProxyRequest);
    }

    private void beginBlocking() {
        isBlocking = true;
    }

    private void endBlocking() {
        isBlocking = false;
    }

    private void sendErrorResponse(ProxyRequest proxyRequest) {
        FullHttpResponse errorResponse = filteringStrategy.errorResponse(proxyRequest);
        // The error response goes straight to the client through the frontend channel, not down
        // this pipeline.
        fChannel.writeDirect(errorResponse);
    }

    private static void logFiltering(ProxyRequest proxyRequest) {
        SERVER.debug("Request blocked -> {} {}", proxyRequest.request().headers().get(HttpHeaderNames.HOST), proxyRequest.request().uri());
    }

    public RequestFilter(FilteringStrategy<ProxyRequest, FullProxyRequest> filteringStrategy, FrontendChannel fChannel) {
        this.filteringStrategy = filteringStrategy;
        this.fChannel = fChannel;
    }
}
