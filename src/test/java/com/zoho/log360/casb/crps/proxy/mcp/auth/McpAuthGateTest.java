/*
 * Drives an McpAuthGate on its own in a Netty EmbeddedChannel. Each test writes one HTTP request
 * in, then reads what the gate wrote back (outbound) or passed on to the next handler (inbound).
 * McpGatewayFixture is started once for the class and issues the bearer tokens. The tests expect
 * the gate to serve protected-resource metadata itself; to answer 401 with a WWW-Authenticate
 * header naming that metadata for a missing token, a foreign tenant, a non-principal or a token
 * for another resource; and to forward a principal's request with its body intact.
 */
package com.zoho.log360.casb.crps.proxy.mcp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.log360.casb.crps.proxy.mcp.McpGatewayFixture;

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
 * The bearer check of a gateway against the catalog of the control-plane stand-in and tokens of
 * the identity-provider stand-in: OAuth metadata, refusals with the metadata URL, and a call that
 * goes on to the dispatcher.
 */
class McpAuthGateTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Default Host header. The expected resource and metadata URLs are built from it, and token()
     * uses it for the audience, so they stay in step.
     */
    private static final String HOST = "127.0.0.1:18943";
    /**
     * Body of every request, so the forwarding test can tell the passed request by its method
     * name.
     */
    private static final String INITIALIZE = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}";

    @BeforeAll
    static void start() throws Exception {
        // Started before any test, since the tokens come from the fixture.
        McpGatewayFixture.start();
    }

    @AfterAll
    static void stop() throws Exception {
        McpGatewayFixture.stop();
    }

    /** The request through the gate; the channel holds what it answered and what it let through. */
    private static EmbeddedChannel send(HttpMethod method, String uri, String token) {
        return send(method, uri, token, HOST);
    }

    /**
     * Each call gets a new channel, so nothing an earlier request left in the queues is read by a
     * later assertion. The Authorization header is set only for a non-null token, which is how the
     * no-token case is sent.
     */
    private static EmbeddedChannel send(HttpMethod method, String uri, String token, String host) {
        EmbeddedChannel channel = new EmbeddedChannel(new McpAuthGate());
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri,
                Unpooled.copiedBuffer(INITIALIZE, StandardCharsets.UTF_8));
        request.headers().set(HttpHeaderNames.HOST, host);
        if (token != null) {
            request.headers().set(HttpHeaderNames.AUTHORIZATION, "Bearer " + token);
        }
        // EmbeddedChannel runs the gate on this thread. By the time this returns, any reply is in
        // the outbound queue and any forwarded request is in the inbound queue.
        channel.writeInbound(request);
        return channel;
    }

    /**
     * Posts to the gateway path and first asserts that nothing was forwarded. It then returns the
     * status of the gate's own reply; if the gate wrote nothing, response is null and the test
     * fails here.
     */
    private static int refusal(String token) {
        EmbeddedChannel channel = send(HttpMethod.POST, "/sales/mcp", token);
        assertNull(channel.readInbound());
        FullHttpResponse response = channel.readOutbound();
        return response.status().code();
    }

    /**
     * Only the user and the tenant vary. The email is derived from the user and the audience is
     * fixed to this host's gateway URL, so a refusal in these cases comes from the user or the
     * tenant.
     */
    private static String token(String user, String tenant) throws Exception {
        return McpGatewayFixture.token("sub", user, "email", user + "@example.test", "tid", tenant,
                "aud", "https://" + HOST + "/sales/mcp");
    }

    @Test
    void protectedResourceMetadataNamesTheIdentityProvider() throws Exception {
        // No token is sent here; the gate must answer the metadata path itself rather than refuse
        // it.
        FullHttpResponse response = send(HttpMethod.GET, "/.well-known/oauth-protected-resource/sales/mcp", null)
                .readOutbound();
        assertEquals(200, response.status().code());
        JsonNode metadata = JSON.readTree(response.content().toString(StandardCharsets.UTF_8));
        assertEquals("https://" + HOST + "/sales/mcp", metadata.get("resource").asText());
        assertEquals("http://127.0.0.1:19011", metadata.get("authorization_servers").get(0).asText());
    }

    @Test
    void aCallWithoutAValidTokenIsRefusedWithTheMetadataUrl() throws Exception {
        FullHttpResponse none = send(HttpMethod.POST, "/sales/mcp", null).readOutbound();
        assertEquals(401, none.status().code());
        // The header value is the metadata URL built from the request's Host and the gateway path,
        // so a refused client learns where to find the authorization server.
        assertEquals("Bearer resource_metadata=\"https://" + HOST + "/.well-known/oauth-protected-resource/sales/mcp\"",
                none.headers().get(HttpHeaderNames.WWW_AUTHENTICATE));
        // A tenant the control plane does not list for the identity provider.
        assertEquals(401, refusal(token("alice", "tenant-b")));
        // A user who is not a principal of the gateway.
        assertEquals(401, refusal(token("carol", "tenant-a")));
        // A token for another resource, sent with that resource's host.
        String other = McpGatewayFixture.token("sub", "alice", "email", "alice@example.test", "tid", "tenant-a",
                "aud", "https://other.test/sales/mcp");
        // Host and audience agree here, so this refusal does not come from a mismatch between the
        // request's host and the token's audience.
        FullHttpResponse otherResource = send(HttpMethod.POST, "/sales/mcp", other, "other.test").readOutbound();
        assertEquals(401, otherResource.status().code());
    }

    @Test
    void aPrincipalsTokenGoesOnToTheDispatcher() throws Exception {
        EmbeddedChannel channel = send(HttpMethod.POST, "/sales/mcp", token("alice", "tenant-a"));
        // Nothing written back means the gate did not refuse; the request read inbound is what the
        // next handler would receive.
        assertNull(channel.readOutbound());
        FullHttpRequest passed = channel.readInbound();
        assertTrue(passed.content().toString(StandardCharsets.UTF_8).contains("initialize"));
        // The forwarded request's buffer is reference-counted and now belongs to the test, so the
        // test releases it.
        passed.release();
    }
}
