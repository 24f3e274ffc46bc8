/*
 * Netty inbound handler on the response side of a proxied connection. It checks `ProxyResponse`
 * messages with `MCPContentTypeMatcher`, using the MCP request flag stored on the `fChannel`
 * channel. On the first streamable one, it removes the aggregation, filter and modifier handlers
 * from the pipeline. It then inserts an `MCPStreamForwarder` directly after itself, so content
 * chunks pass through one at a time instead of being aggregated.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCPStreamDetector extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(MCPStreamDetector.class);

    private final ConnectionContext connectionCtx;

    /**
     * Set at most once per handler; after the switch, later responses on this channel are not
     * examined again.
     */
    private boolean streamingEngaged;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!streamingEngaged && msg instanceof ProxyResponse proxyResponse) {
            // `Boolean.TRUE.equals` treats a missing attribute (null) as not flagged.
            boolean mcpFlagged = Boolean.TRUE.equals(
                    connectionCtx.fChannel().channel().attr(MCPContentTypeMatcher.MCP_REQUEST_FLAG).get());
            boolean streamable = MCPContentTypeMatcher.isStreamableResponse(proxyResponse.response(), mcpFlagged);
            if (streamable) {
                streamingEngaged = true;
                switchToStreamingPipeline(ctx);
            }
        }
        // Runs after the switch, so the triggering response itself reaches the newly added
        // forwarder next in the pipeline.
        super.channelRead(ctx, msg);
    }

    private void switchToStreamingPipeline(ChannelHandlerContext ctx) {
        ChannelPipeline p = ctx.pipeline();
        // Each removal is guarded, so a pipeline missing any of these names does not make `remove`
        // throw.
        removeIfPresent(p, "OBJECT_AGGREGATOR");
        removeIfPresent(p, "HTTP_OBJECT_AGGREGATOR");
        removeIfPresent(p, "AGGREGATED_PROXY_RESPONSE_DECODER");
        removeIfPresent(p, "RESPONSE_FILTER");
        removeIfPresent(p, "RESPONSE_MODIFIER");
        // The guard avoids a duplicate-name error; `addAfter` requires this handler to be
        // registered under "MCP_STREAM_DETECTOR".
        if (p.get("MCP_STREAM_FORWARDER") == null) {
            p.addAfter("MCP_STREAM_DETECTOR", "MCP_STREAM_FORWARDER", new MCPStreamForwarder(connectionCtx));
        }
    }

    private void removeIfPresent(ChannelPipeline p, String name) {
        if (Objects.nonNull(p.get(name))) {
            p.remove(name);
        }
    }

    public MCPStreamDetector(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }

}
