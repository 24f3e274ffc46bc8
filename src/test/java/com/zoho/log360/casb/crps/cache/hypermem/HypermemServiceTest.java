/*
 * Starts HypermemService with the pool config from HypermemConfigCreator. It then uses the
 * HypermemClient singleton to set, read, test and delete two keys. One key's TTL is read through a
 * separate Jedis connection to the same server. stop is in finally, so the pool is shut even when
 * an assertion fails.
 */
package com.zoho.log360.casb.crps.cache.hypermem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs the redis-server that .ci/run starts on 127.0.0.1:6379 (the pool's address comes from
 * resources/properties/configuration.properties).
 */
class HypermemServiceTest {

    @Test
    void startBringsUpThePoolAndTheClientRoundTrips() throws Exception {
        HypermemService service = new HypermemService(new HypermemConfigCreator().createPoolConfig());
        try {
            assertTrue(service.start());
            assertTrue(HypermemService.isAvailable());

            HypermemClient client = HypermemClient.getInstance();
            // A Map value reads back equal when requested as Map.class.
            client.set("hypermem-test:a", Map.of("user", "u1"));
            assertEquals(Optional.of(Map.of("user", "u1")), client.get("hypermem-test:a", Map.class));
            assertTrue(client.exists("hypermem-test:a"));

            // The third argument is an expiry in seconds, checked below through a direct
            // connection.
            client.set("hypermem-test:b", "v", 60);
            try (Jedis direct = new Jedis("127.0.0.1", 6379)) {
                long ttl = direct.ttl("hypermem-test:b");
                // Redis reports -1 for a key with no expiry, so ttl > 0 shows one was set, and at
                // most 60 shows it was taken as seconds.
                assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
            }
            assertEquals(Optional.of("v"), client.get("hypermem-test:b", String.class));

            client.delete("hypermem-test:a");
            client.delete("hypermem-test:b");
            assertFalse(client.exists("hypermem-test:a"));
            // A deleted key reads as an empty Optional.
            assertEquals(Optional.empty(), client.get("hypermem-test:b", String.class));
        } finally {
            service.stop();
        }
    }
}
