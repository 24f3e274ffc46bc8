package com.zoho.log360.casb.crps.audit;

import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured audit log emitter: key=value lines, never free text.
 * Two families: the control plane writes {@code event=control_plane}, the request plane
 * writes {@code event=mcp}. Values are sanitized so one event is one line.
 */
public final class AuditLog {

	private static final Logger ACCESS_LOGGER = LoggerFactory.getLogger("GATEWAY_ACCESS");
	private static final Logger CONTROL_LOGGER = LoggerFactory.getLogger("SECURE_AI_CONTROLLER");

	private AuditLog() {
	}

	/** Elapsed ms since a System.nanoTime() start. */
	public static long ms(long startNanos) {
		// Integer division truncates: 1_999_999 ns gives 1 ms.
		return (System.nanoTime() - startNanos) / 1_000_000L;
	}

	/** One control-plane line per operation. */
	public static void controlPlane(String op, String target, String outcome, long latencyMs) {
		// latencyMs is a long and is never empty, so it bypasses v().
		CONTROL_LOGGER.info("event=control_plane op={} target={} outcome={} latencyMs={}",
				v(op), v(target), v(outcome), latencyMs);
	}

	/** One MCP request-plane line per request. */
	public static void mcp(McpAuditEvent e) {
		ACCESS_LOGGER.info("event=mcp id={} principal={} iss={} client={} gateway={} server={} "
						+ "tool={} method={} policy={} policyOutcome={} status={} rpcCode={} "
						+ "outcome={} latencyMs={}",
				v(e.getEventId()), v(e.getPrincipalSub()), v(e.getPrincipalIss()),
				v(e.getMcpClient()), v(e.getGatewaySlug()), v(e.getTargetMcpServerId()),
				v(tool(e)), v(e.getMcpMethod()),
				v(e.getPolicyMatched()),
				v(e.getPolicyOutcome() == null ? null : e.getPolicyOutcome().wire()),
				e.getResponseStatus(), v(e.getJsonRpcResultCode()),
				v(e.getOutcome() == null ? null : e.getOutcome().wire()),
				e.getLatencyMs());
	}

	/** Joins namespace and tool name with an underscore when a namespace is set. */
	private static String tool(McpAuditEvent e) {
		if (e.getToolName() == null) return null;
		if (e.getToolNamespace() == null) return e.getToolName();
		// Namespace "fs" and tool "read" give "fs_read". A namespace without a tool name gives
		// null, which is logged as "-".
		return e.getToolNamespace() + "_" + e.getToolName();
	}

	private static String v(String s) {
		// Null and empty values both print as "-", so the two cannot be told apart in the log.
		if (s == null || s.isEmpty()) return "-";
		// Quote values containing whitespace or line breaks so key=value stays parseable.
		if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
			// Double quotes become single quotes so a value cannot close its own quoting. Line
			// breaks become spaces but tabs are kept, so "a b\nc" is logged as "a b c" inside
			// double quotes. A value containing '=' but no whitespace is left unquoted.
			return "\"" + s.replace('"', '\'').replace('\n', ' ').replace('\r', ' ') + "\"";
		}
		return s;
	}
}
