/*
 * Lets each configured AppHandler rewrite proxy requests on the inbound side and proxy responses
 * on the outbound side, sharing the connection context with them. A request goes through every
 * handler that says it will change its content or headers, and a response through every handler
 * that says it will change it. Other messages pass unchanged.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.apphandlers.AppHandler;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.List;

/**
 * Modifies the proxy requests and responses as per the given list of AppHandlers.
 * 
 */
public class AppSpecificHandler extends ChannelDuplexHandler {

    private final ConnectionContext connectionCtx;
    private final List<AppHandler> appHandlers;

    public AppSpecificHandler(ConnectionContext connectionCtx, List<AppHandler> appHandlers) {
        this.connectionCtx = connectionCtx;
        this.appHandlers = appHandlers;
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only the result of the last AppHandler that modified the request counts, and true stops
        // forwarding. For example, A returns true and then B returns false, so the request is
        // forwarded. With no handlers the request is always forwarded.
        boolean shouldPropagate = false;

        for(AppHandler appHandler : appHandlers) {
            if(msg instanceof ProxyRequest proxyRequest && ( appHandler.willModifyRequestContent(proxyRequest) || appHandler.willModifyRequestHeaders(proxyRequest))) {
                shouldPropagate = appHandler.modifyRequest(proxyRequest, connectionCtx);
            }
        }

        if(!shouldPropagate) {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        for(AppHandler appHandler : appHandlers) {
            if(msg instanceof ProxyResponse proxyResponse && appHandler.willModifyResponse(proxyResponse)) {
                appHandler.modifyResponse(proxyResponse, connectionCtx);
            }
        }

        // Responses are forwarded after the loop whatever the AppHandlers returned.
        super.write(ctx, msg, promise);
    }
}
