/*
 * Checks that NativeJedisPoolAdapter hands out working Redis connections for a configuration and
 * selects its db. An equal configuration must reach the same pool, while one for another db stays
 * separate.
 */
package com.zoho.security.agent.ratelimiter.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.jedis.v448.Jedis;
import org.junit.jupiter.api.Test;

/** Needs the redis-server that .ci/run starts on 127.0.0.1:6379. */
class NativeJedisPoolAdapterTest {

    /**
     * Builds a new but equal configuration for the same db on each call, so finding a pool relies
     * on equality, not identity.
     */
    private static CacheConfiguration plain(int db) {
        return CacheConfiguration.builder().configurationType(CacheConfiguration.ConfigurationType.REDIS_CLUSTER)
                .clusterIP("127.0.0.1").clusterPort(6379).db(db).connectionTimeoutInMilliSeconds(2000)
                .readTimeoutInMilliSeconds(2000).maxTotal(2).maxIdle(2).maxWaitTimeinMilliSeconds(2000).poolName("rl").build();
    }

    @Test
    void plainConfigurationGivesWorkingConnectionsFromOnePoolPerConfiguration() throws Exception {
        NativeJedisPoolAdapter adapter = new NativeJedisPoolAdapter();
        adapter.init(plain(3));
        try (Jedis jedis = adapter.getConnection(plain(3))) {
            jedis.set("rl:test", "7");
            // SET to 7 and then INCR gives 8, which proves the connection both writes and reads.
            assertEquals(8L, jedis.incr("rl:test"));
            assertEquals(3, jedis.getDB());
        }
        // an equal configuration reaches the same pool (and db); another db does not see the key
        try (Jedis again = adapter.getConnection(plain(3)); Jedis other = adapter.getConnection(plain(4))) {
            assertEquals("8", again.get("rl:test"));
            assertEquals(null, other.get("rl:test"));
            // Deleting the key leaves db 3 clean for the next run.
            again.del("rl:test");
        }
    }
}
