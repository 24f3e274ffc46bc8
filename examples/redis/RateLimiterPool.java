/*
 * Counts hits in a fixed one-minute window: the key carries the minute number, each pass
 * increments it and renews a 60-second expiry, and a count above 2 is reported as limited.
 */
import com.zoho.jedis.v448.Jedis;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.NativeJedisPoolAdapter;

/** A fixed-window rate limit counter on a connection from NativeJedisPoolAdapter (Redis on 127.0.0.1:6379). */
public class RateLimiterPool {
    public static void main(String[] args) throws Exception {
        CacheConfiguration conf = CacheConfiguration.builder()
                .configurationType(CacheConfiguration.ConfigurationType.REDIS_CLUSTER)
                .clusterIP("127.0.0.1").clusterPort(6379).db(0)
                .connectionTimeoutInMilliSeconds(2000).readTimeoutInMilliSeconds(2000)
                .maxTotal(4).maxIdle(4).maxWaitTimeinMilliSeconds(2000).poolName("example").build();
        NativeJedisPoolAdapter adapter = new NativeJedisPoolAdapter();
        adapter.init(conf);
        // Integer division gives the minute since the epoch, so passes within one minute share a
        // key; three passes give 1, 2 and 3, and only the third is limited.
        String key = "ratelimit:example:" + System.currentTimeMillis() / 60000;
        for (int i = 1; i <= 3; i++) {
            // Each connection is closed at the end of its pass by try-with-resources.
            try (Jedis jedis = adapter.getConnection(conf)) {
                long hits = jedis.incr(key);
                jedis.expire(key, 60);
                System.out.println("request " + i + ": " + hits + " hit(s) in this minute, " + (hits <= 2 ? "allowed" : "limited"));
            }
        }
    }
}
