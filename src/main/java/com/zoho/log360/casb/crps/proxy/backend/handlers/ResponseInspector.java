/*
 * Runs the inspection strategy on full responses the strategy accepts, then always passes the
 * message on unchanged. Head-only responses and chunks are not inspected.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.specific.InspectionStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ResponseInspector extends ChannelInboundHandlerAdapter {
    private final InspectionStrategy<ProxyResponse, FullProxyResponse> inspectionStrategy;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // willExecuteStrategy gates the content pass, so a full response the strategy declines is
        // forwarded without inspection.
        if (msg instanceof FullProxyResponse fullProxyResponse && inspectionStrategy.willExecuteStrategy(fullProxyResponse)) {
            inspectionStrategy.executeForContent(fullProxyResponse);
        }
        super.channelRead(ctx, msg);
    }
}
