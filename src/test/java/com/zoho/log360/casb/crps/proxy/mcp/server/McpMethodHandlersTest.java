/*
 * Calls McpMethodHandlers.toolsCall and promptsGet directly. Each call gets a new session from
 * McpSessionRegistry and a caller audit event from McpGatewayFixture, which is started once for
 * the class. The tool and prompt names select the upstream server. One case expects a plain server
 * to answer a tool call. The others expect a per-user server to answer a user the fixture holds a
 * token for, and to refuse one it does not with a McpDispatchException whose data carries a
 * sign-in URL.
 */
package com.zoho.log360.casb.crps.proxy.mcp.server;

import static com.zoho.log360.casb.crps.proxy.mcp.McpGatewayFixture.caller;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.log360.casb.crps.proxy.mcp.McpGatewayFixture;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;
import com.zoho.log360.casb.crps.proxy.mcp.auth.RegisteredEditionState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the edition check (the catalog says the edition is not registered, so the dispatcher
 * answers every call "not licensed"): tools/call through the method handlers, with the catalog,
 * policies and per-user tokens the control-plane stand-in serves and the upstream MCP stand-in
 * answering.
 */
class McpMethodHandlersTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        McpGatewayFixture.start();
        // Checked before any test, so a fixture that reports a registered edition fails once here
        // rather than in each test.
        assertFalse(RegisteredEditionState.isRegisteredEdition());
    }

    @AfterAll
    static void stop() throws Exception {
        McpGatewayFixture.stop();
    }


    /**
     * Builds the tools/call params as a name plus arguments. The arguments string is inserted raw,
     * so it must already be valid JSON.
     */
    private static JsonNode call(McpAuditEvent audit, String tool, String arguments) throws Exception {
        String session = McpSessionRegistry.create().sessionId();
        return McpMethodHandlers.toolsCall(
                JSON.readTree("{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}"), session, audit);
    }

    /**
     * path() yields missing nodes instead of null, so a reply without content gives an empty
     * string and the assertion fails rather than throwing.
     */
    private static String text(JsonNode result) {
        return result.path("content").path(0).path("text").asText();
    }

    @Test
    void anAllowedCallIsAnsweredByTheUpstream() throws Exception {
        // The arguments 2 and 3 are sent to the upstream, which answers with the text 5.
        assertEquals("5", text(call(caller("alice"), "notes_add", "{\"a\":2,\"b\":3}")));
    }

    @Test
    void aPerUserServerTakesTheUsersTokenOrAsksForSignIn() throws Exception {
        assertEquals("hi", text(call(caller("alice"), "docs_echo", "{\"text\":\"hi\"}")));
        McpDispatchException signIn = assertThrows(McpDispatchException.class,
                () -> call(caller("bob"), "docs_echo", "{\"text\":\"hi\"}"));
        // The error data carries a sign-in URL naming the server and the user, so the client can
        // send that user to connect an account.
        assertEquals(-32005, signIn.code());
        assertEquals("https://localhost:19010/mcp/connect?serverId=srv-docs&sub=bob",
                signIn.data().path("loginUrl").asText());
        // a prompt of the per-user server too
        JsonNode prompt = JSON.readTree("{\"name\":\"docs_summarize\",\"arguments\":{\"text\":\"x\"}}");
        // A prompt of the per-user server needs the same per-user token as its tools: one user
        // gets the rendered text, and the other gets the same sign-in error code.
        assertEquals("Summarize in one sentence: x", McpMethodHandlers.promptsGet(prompt, McpSessionRegistry.create().sessionId(),
                caller("alice")).path("messages").path(0).path("content").path("text").asText());
        assertEquals(-32005, assertThrows(McpDispatchException.class,
                () -> McpMethodHandlers.promptsGet(prompt, McpSessionRegistry.create().sessionId(), caller("bob"))).code());
    }
}
