/*
 * Reshapes a frontend stream pipeline for MCP when the first inbound message arrives, whether or
 * not the request was flagged as MCP. The generic AUTH_HANDLER and REQUEST_FILTER are removed, and
 * an audit logger, auth gate, HTTP object aggregator and JSON-RPC dispatcher are chained directly
 * after this handler. PROXY_REQUEST_CODEC is replaced by one built on MCPTransactionStrategy
 * wrapping the original strategy. The triggering message is passed on afterward, so it already
 * travels through the new handlers.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.proxy.frontend.handlers.ProxyRequestCodec;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpAuthGate;
import com.zoho.log360.casb.crps.proxy.mcp.server.McpJsonRpcDispatcher;
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpObjectAggregator;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCPPipelineActivator extends ChannelInboundHandlerAdapter {

	private static final Logger log = LoggerFactory.getLogger(MCPPipelineActivator.class);
	/**
	 * That is 10 × 1024 × 1024 = 10,485,760 bytes, the most body HttpObjectAggregator will buffer
	 * into one request.
	 */
	private static final int MAX_AGGREGATED_CONTENT_LENGTH = 10 * 1024 * 1024;

	private final TransactionStrategy originalStrategy;
	private final SslSession sslSession;
	/**
	 * A plain field because each stream channel gets its own activator and its handlers run on
	 * that channel's event loop.
	 */
	private boolean activated;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Reconfigure the pipeline for MCP once, on the first inbound message
		if (!activated) {
			activatePipeline(ctx);
			// Set only after activatePipeline returns. If it throws, the next message retries, and
			// each install step's presence check stops duplicate handlers.
			activated = true;
		}
		// The next handler is now MCP_AUDIT_LOGGER, inserted directly after this one.
		super.channelRead(ctx, msg);
	}

	private void activatePipeline(ChannelHandlerContext ctx) {
		ChannelPipeline p = ctx.pipeline();

		removeIfPresent(p, "AUTH_HANDLER");
		removeIfPresent(p, "REQUEST_FILTER");

		// Call order is required: each addAfter anchors on the handler installed just before it.
		// The result is ACTIVATOR, AUDIT_LOGGER, AUTH_GATE, HTTP_OBJECT_AGGREGATOR,
		// JSON_RPC_DISPATCHER, then BANDWIDTH_HANDLER.
		installAuditLogger(p);
		installAuthGate(p);
		installHttpObjectAggregator(p);
		installDispatcher(p);
		replaceProxyRequestCodec(p);
	}

	private void installHttpObjectAggregator(ChannelPipeline p) {
		if (p.get("MCP_HTTP_OBJECT_AGGREGATOR") != null) return;
		p.addAfter("MCP_AUTH_GATE", "MCP_HTTP_OBJECT_AGGREGATOR", new HttpObjectAggregator(MAX_AGGREGATED_CONTENT_LENGTH));
	}

	private void installAuditLogger(ChannelPipeline p) {
		if (p.get("MCP_AUDIT_LOGGER") != null) return;
		p.addAfter("MCP_PIPELINE_ACTIVATOR", "MCP_AUDIT_LOGGER", new MCPAuditLogger());
	}

	private void installAuthGate(ChannelPipeline p) {
		if (p.get("MCP_AUTH_GATE") != null) return;
		p.addAfter("MCP_AUDIT_LOGGER", "MCP_AUTH_GATE", new McpAuthGate());
	}

	private void installDispatcher(ChannelPipeline p) {
		// The dispatcher is anchored on the aggregator, so it is skipped when the aggregator is
		// absent.
		if (p.get("MCP_HTTP_OBJECT_AGGREGATOR") == null) return;
		if (p.get("MCP_JSON_RPC_DISPATCHER") != null) return;
		p.addAfter("MCP_HTTP_OBJECT_AGGREGATOR", "MCP_JSON_RPC_DISPATCHER", new McpJsonRpcDispatcher());
	}

	private void replaceProxyRequestCodec(ChannelPipeline p) {
		if (p.get("PROXY_REQUEST_CODEC") == null) return;
		MCPTransactionStrategy mcpStrategy = new MCPTransactionStrategy(originalStrategy);
		// Reusing the name keeps the handler's place and lets later name lookups find the
		// replacement.
		p.replace("PROXY_REQUEST_CODEC", "PROXY_REQUEST_CODEC", new ProxyRequestCodec(mcpStrategy, sslSession));
	}

	private void removeIfPresent(ChannelPipeline p, String name) {
		if (Objects.nonNull(p.get(name))) p.remove(name);
	}

	public MCPPipelineActivator(TransactionStrategy originalStrategy, SslSession sslSession) {
		this.originalStrategy = originalStrategy;
		this.sslSession = sslSession;
	}
}
