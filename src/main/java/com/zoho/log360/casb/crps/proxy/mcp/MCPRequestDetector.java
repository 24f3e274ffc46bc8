/*
 * Marks each HTTP request on a frontend stream as MCP or not by setting MCP_REQUEST_FLAG on the
 * frontend channel from MCPContentTypeMatcher's verdict, then passes every message on unchanged.
 * Only request heads are checked, so the flag reflects the latest request seen, and body chunks
 * leave it untouched.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCPRequestDetector extends ChannelInboundHandlerAdapter {

	private static final Logger log = LoggerFactory.getLogger(MCPRequestDetector.class);
	private final ConnectionContext connectionCtx;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof HttpRequest httpRequest) {
			boolean isMcp = MCPContentTypeMatcher.isMcpRequest(httpRequest);
			// In MCPHttp2ChannelInitializer the frontend channel wraps this stream channel, so the
			// flag is per stream, and each new request overwrites it.
			connectionCtx.fChannel().channel().attr(MCPContentTypeMatcher.MCP_REQUEST_FLAG).set(isMcp);
		}
		super.channelRead(ctx, msg);
	}

	public MCPRequestDetector(ConnectionContext connectionCtx) {
		this.connectionCtx = connectionCtx;
	}
}
