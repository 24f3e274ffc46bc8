/*
 * Applies the modification strategy to requests in place and then passes every message on. Headers
 * are modified for each ProxyRequest, and content as well when the request is a FullProxyRequest.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ModificationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class RequestModifier extends ChannelInboundHandlerAdapter {

    private final ModificationStrategy<ProxyRequest, FullProxyRequest> modificationStrategy;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Tested before the plain ProxyRequest branch, so a full request gets both header and
        // content modification.
        if (msg instanceof FullProxyRequest proxyRequest) {
            modificationStrategy.executeForHeader(proxyRequest);
            modificationStrategy.executeForContent(proxyRequest);
        } else if (msg instanceof ProxyRequest proxyRequest) {
            modificationStrategy.executeForHeader(proxyRequest);
        }
        // Every message, modified or not, is forwarded, including content chunks.
        super.channelRead(ctx, msg);
    }

    public RequestModifier(ModificationStrategy<ProxyRequest, FullProxyRequest> modificationStrategy) {
        this.modificationStrategy = modificationStrategy;
    }
}
