/*
 * Netty inbound handler that checks each ProxyRequest against an authentication strategy before
 * handing it to the next handler in the pipeline. A request the strategy flags stops with a
 * validation error. ROUTE requests and any message that is not a ProxyRequest go on unchecked.
 */
package com.zoho.log360.casb.crps.filters.request.filters;

import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.RequestType;
import com.zoho.log360.casb.crps.proxy.strategies.specific.AuthenticationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class AuthenticationHandler extends ChannelInboundHandlerAdapter{

    private final AuthenticationStrategy authenticationStrategy;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (msg instanceof ProxyRequest) {

            var proxyRequest  = (ProxyRequest) msg;

            if(proxyRequest.type() == RequestType.ROUTE){
                //skip for Route response
            }else if (Boolean.TRUE.equals(authenticationStrategy.executeForHeader(proxyRequest))) {
                // Only a Boolean.TRUE result throws; false or null lets the request continue.
                throw new ProxyException(ProxyException.ErrorCode.VALIDATION_ERROR, "License has expired");
            }
        }
        // Every message that did not throw above is forwarded down the pipeline.
        super.channelRead(ctx, msg);
    }

    public AuthenticationHandler(AuthenticationStrategy authenticationStrategy) {

        this.authenticationStrategy = authenticationStrategy;
    }
}
