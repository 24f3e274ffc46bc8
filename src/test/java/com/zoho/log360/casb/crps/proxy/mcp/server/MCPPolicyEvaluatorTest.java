/*
 * Calls MCPPolicyEvaluator's static gates directly, with audit events from
 * McpGatewayFixture.caller; the fixture is started once for the class. One test expects an access
 * policy to refuse a tool call for one caller by throwing McpDispatchException, and to record DENY
 * and the matched policy id on that caller's event. The same call by another caller must pass with
 * no outcome recorded. The other test expects a DLP rule to replace a card number in both the
 * arguments and the result, marking the event REDACT and storing the rewritten arguments.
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
 * answers every call "not licensed"): the access and DLP policies the control-plane stand-in
 * serves, applied to a tools/call of the gateway "sales".
 */
class MCPPolicyEvaluatorTest {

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


    @Test
    void anAccessPolicyDeniesOnlyTheCallersItIsScopedTo() throws Exception {
        JsonNode args = JSON.readTree("{\"name\":\"plan\"}");
        McpAuditEvent bob = caller("bob");
        McpDispatchException denied = assertThrows(McpDispatchException.class,
                () -> MCPPolicyEvaluator.gateToolsCall(bob, null, "notes", "delete_note", args));
        // The caller of the gate sees this code, and a message that carries the policy's name.
        assertEquals(-32002, denied.code());
        assertEquals("Access denied by policy: No deleting notes", denied.getMessage());
        assertEquals(McpAuditEvent.PolicyOutcome.DENY, bob.getPolicyOutcome());
        assertEquals("101", bob.getPolicyMatched());

        McpAuditEvent alice = caller("alice");
        // Same server, tool and arguments as the denied call; no exception and no outcome show
        // that the policy applies only to the callers it names.
        MCPPolicyEvaluator.gateToolsCall(alice, null, "notes", "delete_note", args);
        assertEquals(null, alice.getPolicyOutcome());
    }

    @Test
    void aDlpRegexRedactsTheArgumentsAndTheResult() throws Exception {
        McpAuditEvent alice = caller("alice");
        JsonNode args = MCPPolicyEvaluator.scanToolsCallRequest(alice, null, "notes", "echo",
                JSON.readTree("{\"text\":\"pay with 4111 1111 1111 1111 today\"}"));
        // Only the card number is replaced, separators included; the surrounding text and the JSON
        // shape are unchanged.
        assertEquals("{\"text\":\"pay with [card number] today\"}", args.toString());
        assertEquals(McpAuditEvent.PolicyOutcome.REDACT, alice.getPolicyOutcome());
        // The audit event keeps the redacted arguments, so the original number is not what gets
        // recorded.
        assertEquals(args.toString(), alice.getArguments());

        JsonNode result = MCPPolicyEvaluator.scanToolsCallResponse(alice, null, "notes", "echo",
                JSON.readTree("{\"content\":[{\"type\":\"text\",\"text\":\"card 4111-1111-1111-1111\"}]}"));
        // The scan reaches text inside the content array's elements, and a number written with
        // dashes is redacted just as one with spaces.
        assertEquals("card [card number]", result.path("content").path(0).path("text").asText());
    }
}
