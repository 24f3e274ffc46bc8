/*
 * Final inbound handler on the backend pipeline: it hands every message to the frontend channel's
 * writeProxy, with the backend channel as argument, and does not call the next handler.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class ResponseForwarder extends ChannelInboundHandlerAdapter {
    private final ConnectionContext connectionCtx;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        connectionCtx.fChannel().writeProxy(connectionCtx.bChannel(), msg);
    }
}
