/*
 * Inbound handler installed once streaming is engaged. It writes the `ProxyResponse` head and each
 * `HttpContent` chunk through `fChannel().writeProxy` with `bChannel`, consuming them rather than
 * passing them further down the pipeline. Any other message type continues to the next handler
 * unchanged.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCPStreamForwarder extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(MCPStreamForwarder.class);

    private final ConnectionContext connectionCtx;
    /**
     * Number of content chunks forwarded on this connection, incremented before each write.
     */
    private int chunkCount = 0;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ProxyResponse proxyResponse) {
            connectionCtx.fChannel().writeProxy(connectionCtx.bChannel(), proxyResponse);
        } else if (msg instanceof HttpContent httpContent) {
            forwardChunk(httpContent);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    private void forwardChunk(HttpContent httpContent) {
        chunkCount++;
        connectionCtx.fChannel().writeProxy(connectionCtx.bChannel(), httpContent);
    }

    public MCPStreamForwarder(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }

}
