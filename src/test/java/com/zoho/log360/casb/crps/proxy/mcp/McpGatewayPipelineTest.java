/*
 * Sends one JSON-RPC request through an EmbeddedChannel that starts with only
 * MCPPipelineActivator, and reads the reply from the channel's outbound queue. The fixture's
 * services start once for the class and stop after it. The test then polls the control plane's
 * recorded audit lines until the audit event for the call shows up. HOST is both the Host header
 * and part of the token's audience, so the two must stay in step.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A gateway's request through the MCP pipeline that MCPPipelineActivator installs (audit logger,
 * auth gate, aggregator, JSON-RPC dispatcher) against the stand-ins: an authorized call is answered
 * "not licensed" while the edition is not registered, and audited at the control plane's intake.
 */
class McpGatewayPipelineTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String HOST = "127.0.0.1:18943";

    @BeforeAll
    static void start() throws Exception {
        McpGatewayFixture.start();
    }

    @AfterAll
    static void stop() throws Exception {
        McpGatewayFixture.stop();
    }

    /**
     * A fresh channel per request keeps the pipelines of different calls apart. The activator gets
     * null for both of its arguments.
     */
    private static FullHttpResponse send(HttpMethod method, String uri, String token, String body) {
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast(MCPHandlerNameConstants.MCP_PIPELINE_ACTIVATOR, new MCPPipelineActivator(null, null));
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri,
                Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        request.headers().set(HttpHeaderNames.HOST, HOST).set(HttpHeaderNames.CONTENT_TYPE, "application/json");
        if (token != null) {
            request.headers().set(HttpHeaderNames.AUTHORIZATION, "Bearer " + token);
        }
        channel.writeInbound(request);
        // Takes the first outbound message, which assumes the pipeline writes its reply while
        // writeInbound is still running. It is null if no reply was written.
        FullHttpResponse response = channel.readOutbound();
        // The response has already been taken off the outbound queue, so releasing what is left
        // does not free the buffer the caller still reads.
        channel.finishAndReleaseAll();
        return response;
    }

    private static String aliceToken(String tenant) throws Exception {
        return McpGatewayFixture.token("sub", "alice", "email", "alice@example.test", "tid", tenant,
                "aud", "https://" + HOST + "/sales/mcp");
    }

    @Test
    void anAuthorizedCallIsAnsweredNotLicensedAndAudited() throws Exception {
        FullHttpResponse response = send(HttpMethod.POST, "/sales/mcp", aliceToken("tenant-a"),
                "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/list\"}");
        // The refusal arrives as HTTP 200 with a JSON-RPC error body. The request's id, 7, is
        // echoed back.
        assertEquals(200, response.status().code());
        JsonNode answer = JSON.readTree(response.content().toString(StandardCharsets.UTF_8));
        assertEquals(7, answer.get("id").asInt());
        assertEquals(-32006, answer.path("error").path("code").asInt());

        JsonNode audited = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, because the audit event is uploaded
        // asynchronously. If several lines match, the last one wins.
        for (int i = 0; i < 100 && audited == null; i++) {
            Thread.sleep(100);
            for (String line : McpGatewayFixture.controlPlane.auditLines()) {
                JsonNode event = JSON.readTree(line);
                if ("tools/list".equals(event.path("mcpMethod").asText())) {
                    audited = event;
                }
            }
        }
        assertTrue(audited != null, "no audit event at the intake");
        // The audit record carries the same -32006 code as the answer, as a string, with the
        // principal id taken from the token's email claim.
        assertEquals("denied", audited.get("outcome").asText());
        assertEquals("sales", audited.get("gatewaySlug").asText());
        assertEquals("alice@example.test", audited.get("principalId").asText());
        assertEquals("-32006", audited.get("jsonRpcResultCode").asText());
    }
}
