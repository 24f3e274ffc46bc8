package com.zoho.log360.casb.crps.proxy.mcp.audit;

import io.netty.util.AttributeKey;

/**
 * Channel attributes the MCP handlers share.
 */
public final class McpAuditAttrs {

    /** The audit event of the request in flight on the channel; cleared when it is emitted. */
    public static final AttributeKey<McpAuditEvent> PENDING_AUDIT =
            AttributeKey.valueOf("MCP_PENDING_AUDIT");

    private McpAuditAttrs() {
    }
}
