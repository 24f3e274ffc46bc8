package com.zoho.log360.casb.crps.proxy.mcp.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * One audit record per MCP request-response cycle. {@code MCPAuditLogger} creates it when the
 * request arrives and keeps it in {@link McpAuditAttrs#PENDING_AUDIT}; the auth gate, the
 * dispatcher, the method handlers and the policy evaluator fill it in; it is written to the
 * {@code GATEWAY_ACCESS} log and, as one NDJSON line, uploaded by {@link McpAuditLogQueue}.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class McpAuditEvent {

    /** Outcome of the whole call. */
    public enum Outcome {
        SUCCESS, DENIED, GATEWAY_ERROR, UPSTREAM_ERROR;

        @JsonValue
        public String wire() { return name().toLowerCase(); }
    }

    /** What the matched policy did to the call; NONE when no policy matched. */
    public enum PolicyOutcome {
        ALLOW, DENY, REDACT, NONE;

        @JsonValue
        public String wire() { return name().toLowerCase(); }
    }

    /** Shape of the bearer the caller presented. */
    public enum TokenType {
        JWT, OPAQUE, NONE;

        @JsonValue
        public String wire() { return name().toLowerCase(); }
    }

    private final String eventId = UUID.randomUUID().toString();
    /** System.nanoTime() when the event was made; latency is measured from here. */
    @JsonIgnore
    private final long requestStartNanos = System.nanoTime();

    private String clientIp;
    private String userAgent;
    private String geoLocation;
    private String gatewayHost;
    private String gatewaySlug;
    private String gatewayName;
    private String headers;
    private String httpMethod;
    private String httpPath;
    private int responseStatus;
    private String sessionId;
    private String mcpClient;
    private String mcpClientVersion;

    private String mcpMethod;
    private String jsonRpcId;
    private String jsonRpcResultCode;
    private String requestBody;
    private int requestBodyBytes;
    private boolean requestBodyTruncated;
    private String responseBody;
    private String rawResponseBody;
    private int responseBodyBytes;
    private boolean responseBodyTruncated;
    private String arguments;
    private String rawArguments;

    private String toolNamespace;
    private String toolName;
    private String toolType;
    private String targetMcpServerId;
    private String upstreamUrl;
    private String mcpServerVersion;

    private TokenType tokenType;
    private String principalSub;
    private String principalId;
    private String principalName;
    private String principalIss;

    private String policyDecisionId;
    private String policyMatched;
    private PolicyOutcome policyOutcome;

    private Outcome outcome = Outcome.SUCCESS;
    private String statusMessage;
    private long latencyMs;
}
