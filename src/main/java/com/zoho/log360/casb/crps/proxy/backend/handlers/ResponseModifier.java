/*
 * Applies the modification strategy to responses before forwarding them. Full responses get both
 * header and content passes; head-only responses get only the header pass. All other messages pass
 * through untouched.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ModificationStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ResponseModifier extends ChannelInboundHandlerAdapter {
	private final ModificationStrategy<ProxyResponse, FullProxyResponse> modificationStrategy;
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof FullProxyResponse fullProxyResponse) {
			// Headers are modified before content, so the content pass sees the updated headers.
			modificationStrategy.executeForHeader(fullProxyResponse);
			modificationStrategy.executeForContent(fullProxyResponse);
		}
		else if(msg instanceof ProxyResponse proxyResponse) {
			modificationStrategy.executeForHeader(proxyResponse);
		}
		super.channelRead(ctx, msg);
	}
}
