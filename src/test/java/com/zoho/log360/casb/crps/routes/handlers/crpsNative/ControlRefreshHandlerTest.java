/*
 * Drives ControlRefreshHandler directly with hand-built Netty requests while McpGatewayFixture
 * serves a gateway catalog, and checks that only the gateway's bearer token makes the handler
 * fetch that catalog again. The fixture is started once before all tests and stopped once after.
 * Its data JSON is shared, mutable state: the test edits it first, then reads the name from
 * McpGatewayRegistry to see whether a new fetch happened, which should be only after an authorized
 * push.
 */
package com.zoho.log360.casb.crps.routes.handlers.crpsNative;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.mcp.McpGatewayFixture;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayRegistry;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** POST /control/refresh: the control plane's push makes the gateway fetch its catalog again. */
class ControlRefreshHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        McpGatewayFixture.start();
    }

    @AfterAll
    static void stop() throws Exception {
        McpGatewayFixture.stop();
    }

    /**
     * Returns only the status code. A null authorization leaves the header out entirely, which is
     * the no-credentials case. The response has no transaction context and the route parameter map
     * is empty.
     */
    private static int post(String authorization) {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/control/refresh");
        if (authorization != null) {
            request.headers().set(HttpHeaderNames.AUTHORIZATION, authorization);
        }
        FullProxyResponse response = new FullProxyResponse(null);
        new ControlRefreshHandler().handleRoute(new FullProxyRequest(ProxyRequest.builder().build(), request),
                response, Map.of());
        return response.response().status().code();
    }

    private static String gatewayName() {
        return McpGatewayRegistry.forSlug("sales").orElseThrow().name();
    }

    @Test
    void onlyTheGatewaysTokenTriggersANewCatalogFetch() throws Exception {
        // Changes the catalog the fixture serves but not the registry's copy, so the name read
        // back later shows whether a fetch took place.
        McpGatewayFixture.data.getJSONArray("gateways").getJSONObject(0).put("name", "Sales team");
        assertEquals(401, post(null));
        assertEquals(401, post("Bearer not-the-token"));
        // Waits a second so that any fetch a refused request had started would have finished; the
        // name must still be the old one.
        Thread.sleep(1000);
        assertEquals("Sales assistants", gatewayName());

        assertEquals(202, post("Bearer local-gateway-token"));
        // The 202 only acknowledges the push, so the new name is polled up to 100 times at 100 ms,
        // about 10 seconds, before the final assert.
        for (int i = 0; i < 100 && !"Sales team".equals(gatewayName()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Sales team", gatewayName());
    }
}
