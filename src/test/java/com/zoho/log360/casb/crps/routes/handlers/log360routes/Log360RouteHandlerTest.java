/*
 * Exercises Log360RouteHandler's control-policy route end to end. A JSON body carrying a signature
 * from ISCManager and one org's policies is posted, and what was stored is read back through
 * HypermemClient. Setup generates a fresh RSA key pair, puts both keys hex-encoded into system
 * properties and evicts the cached L3CProps so the next config read picks them up. Teardown clears
 * the properties and evicts again so later tests get the default config. HypermemService is
 * started before any push because the assertions read the key store through the client.
 */
package com.zoho.log360.casb.crps.routes.handlers.log360routes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.auth.ISCManager;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemConfigCreator;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemService;
import com.zoho.log360.casb.crps.config.props.L3CProps;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.aeonbits.owner.ConfigCache;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The control-policy push the controller sends, against the redis-server of .ci/run. */
class Log360RouteHandlerTest {

    private static final String URI = "/api/casb/v1/reverseproxy/controlpolicies";
    /**
     * Property names for the private and then the public key; start() relies on this order to put
     * each key under its own name.
     */
    private static final List<String> KEYS = List.of("com.zoho.log360.l3c.privateKey", "com.zoho.log360.l3c.publicKey");
    private static HypermemService hypermem;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        System.setProperty(KEYS.get(0), Hex.encodeHexString(pair.getPrivate().getEncoded()));
        System.setProperty(KEYS.get(1), Hex.encodeHexString(pair.getPublic().getEncoded()));
        // ConfigCache keeps the first L3CProps instance it built, so removing it is what lets the
        // new key properties take effect.
        ConfigCache.remove(L3CProps.class);
        hypermem = new HypermemService(new HypermemConfigCreator().createPoolConfig());
        hypermem.start();
    }

    @AfterAll
    static void stop() {
        hypermem.stop();
        KEYS.forEach(System::clearProperty);
        ConfigCache.remove(L3CProps.class);
    }

    /**
     * Builds the body by string concatenation, so signature and orgId go in verbatim without JSON
     * escaping. The one policy always has id 3001, which the test reads back. The response is
     * given a TransactionContext built from an empty TransactionData and this request.
     */
    private static FullProxyResponse push(String signature, String orgId) {
        String body = "{\"iscsignature\":\"" + signature + "\",\"payload\":[{\"zaaid\":\"" + orgId + "\",\"policies\":"
                + "[{\"id\":3001,\"displayName\":\"Block DE\",\"policyTypeName\":\"ACCESS_POLICY\"}]}]}";
        DefaultFullHttpRequest http = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, URI,
                Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        FullProxyRequest request = new FullProxyRequest(ProxyRequest.builder().request(http).hostName("rpadmin.proxy.test").build(), http);
        FullProxyResponse response = new FullProxyResponse(new TransactionContext(TransactionData.builder().build(), request, null));
        new Log360RouteHandler().handleRoute(request, response, Map.of());
        return response;
    }

    @Test
    void signedPushIsStoredPerOrgAndABadOrStaleOneIsRefused() {
        HypermemClient redis = HypermemClient.getInstance();
        // Deletes all three org keys first so leftovers from an earlier run can't break the exists
        // check below.
        List.of("9001", "9002", "9003").forEach(org -> redis.delete("L3C:CRPS:CONTROL_POLICY:" + org));

        FullProxyResponse taken = push(ISCManager.getSignature(), "9001");
        // The response content is used as the failure message, so a refusal shows the handler's
        // reason.
        assertEquals(200, taken.response().status().code(), taken.content());
        JSONArray stored = new JSONArray(redis.get("L3C:CRPS:CONTROL_POLICY:9001", String.class).orElseThrow());
        assertEquals(3001, stored.getJSONObject(0).getInt("id"));

        // The signature is split on '-' into three parts whose middle one is parsed as a long
        // timestamp. Subtracting 1 gives a time the other parts no longer match; subtracting
        // 3,600,000, one hour in milliseconds, makes it too old.
        String[] parts = ISCManager.getSignature().split("-");
        String otherTime = parts[0] + "-" + (Long.parseLong(parts[1]) - 1) + "-" + parts[2];
        String stale = parts[0] + "-" + (Long.parseLong(parts[1]) - 3_600_000) + "-" + parts[2];
        // Both altered signatures are expected to be refused with 400, and neither org may end up
        // with a stored key.
        assertEquals(400, push(otherTime, "9002").response().status().code());
        assertEquals(400, push(stale, "9003").response().status().code());
        assertFalse(redis.exists("L3C:CRPS:CONTROL_POLICY:9002") || redis.exists("L3C:CRPS:CONTROL_POLICY:9003"));
        // Repeats the stale push only to read its reason, since the earlier call kept no reference
        // to that response.
        assertTrue(push(stale, "9003").content().contains("ISC_SIGNATURE_EXPIRED"));
        // Removes the only key this test stored so that a rerun starts empty.
        redis.delete("L3C:CRPS:CONTROL_POLICY:9001");
    }
}
