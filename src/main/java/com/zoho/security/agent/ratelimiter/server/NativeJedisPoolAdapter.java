package com.zoho.security.agent.ratelimiter.server;

import com.google.common.base.Splitter;
import com.zoho.jedis.v448.DefaultJedisClientConfig;
import com.zoho.jedis.v448.HostAndPort;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisPool;
import com.zoho.jedis.v448.JedisPoolConfig;
import com.zoho.jedis.v448.JedisSentinelPool;
import com.zoho.jedis.v448.exceptions.JedisException;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

/**
 * JedisPool adapter implementation using the native Jedis APIs of the
 * package {@code com.zoho.jedis.v448}.
 * 
 * <p><strong>Thread Safety:</strong> This class is thread-safe. Pools are kept in concurrent maps
 * and created under synchronization; the JedisPool and JedisSentinelPool instances are thread-safe.
 * Individual Jedis connections are not thread-safe and should only be used by one thread at a time.</p>
 * 
 * @see RedisPoolAdapter
 */
public class NativeJedisPoolAdapter implements RedisPoolAdapter {

    private static final Logger LOGGER = Logger.getLogger(NativeJedisPoolAdapter.class.getName());

    private final Map<CacheConfiguration, JedisPool> jedisPools = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<CacheConfiguration, JedisSentinelPool> sentinelPools = new java.util.concurrent.ConcurrentHashMap<>();

    /** Reusable SSL socket factory for all TLS-enabled pools; built once on first use. */
    private static volatile SSLSocketFactory sslSocketFactory;
    /** Reusable SSL parameters with TLSv1.2 only; built once on first use. */
    private static volatile SSLParameters sslParameters;

    private static final String TLS_V_1_2 = "TLSv1.2";

    /**
     * Returns or creates a shared, reusable SSL socket factory that uses the platform's default trust managers.
     * Initialized once and shared by all pools.
     */
    private static SSLSocketFactory getSSLSocketFactory() {
        if (sslSocketFactory == null) {
            synchronized (NativeJedisPoolAdapter.class) {
                if (sslSocketFactory == null) {
                    try {
                        final SSLContext ctx = SSLContext.getInstance(TLS_V_1_2);
                        ctx.init(null, null, new SecureRandom());
                        sslSocketFactory = ctx.getSocketFactory();
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to initialize SSL socket factory for native Redis pool", e);
                    }
                }
            }
        }
        return sslSocketFactory;
    }

    /**
     * Returns or creates shared SSL parameters restricted to TLSv1.2.
     */
    private static SSLParameters getSSLParameters() {
        if (sslParameters == null) {
            synchronized (NativeJedisPoolAdapter.class) {
                if (sslParameters == null) {
                    final SSLParameters params = new SSLParameters();
                    params.setProtocols(new String[]{TLS_V_1_2});
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    sslParameters = params;
                }
            }
        }
        return sslParameters;
    }

    /**
     * Does nothing; pools are created lazily on the first {@link #getConnection} call.
     * 
     * @param cacheConfiguration the cache configuration containing Redis connection details
     * @throws Exception never thrown by this implementation
     */
    @Override
    public void init(CacheConfiguration cacheConfiguration) throws Exception {
        // Pools are created lazily on first getConnection call.
    }


    /**
     * Gets a Redis connection from the pool.
     *
     * <p>This method returns a connection from the appropriate pool (JedisPool or JedisSentinelPool)
     * based on the cache configuration type.</p>
     *
     * @param cacheConfiguration the cache configuration to use
     * @return a Jedis connection from the pool, or null if an unexpected error occurred
     */
    @Override
    public Jedis getConnection(CacheConfiguration cacheConfiguration) {
        try {
            if (cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER) {
                return getClusterConnection(cacheConfiguration);
            }
            return getSentinelConnection(cacheConfiguration);
        } catch (JedisException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting redis connection from native pool", e);
            return null;
        }
    }


    /**
     * Gets a connection from a regular Redis pool.
     * 
     * @param cacheConfiguration the cache configuration
     * @return a Jedis connection
     */
    private Jedis getClusterConnection(CacheConfiguration cacheConfiguration){
        JedisPool pool = jedisPools.get(cacheConfiguration);
        if (pool == null) {
            synchronized (jedisPools) {
                pool = jedisPools.get(cacheConfiguration);
                if (pool == null) {
                    pool = createJedisPool(cacheConfiguration);
                    jedisPools.put(cacheConfiguration, pool);
                }
            }
        }
        return pool.getResource();
    }

    /**
     * Gets a connection from a sentinel pool.
     * 
     * @param cacheConfiguration the cache configuration
     * @return a Jedis connection
     */
    private Jedis getSentinelConnection(CacheConfiguration cacheConfiguration){
        JedisSentinelPool pool = sentinelPools.get(cacheConfiguration);
        if (pool == null) {
            synchronized (sentinelPools) {
                pool = sentinelPools.get(cacheConfiguration);
                if (pool == null) {
                    pool = createJedisSentinelPool(cacheConfiguration);
                    sentinelPools.put(cacheConfiguration, pool);
                }
            }
        }

        return pool.getResource();
    }

    /**
     * Creates a new JedisPool with the specified configuration using native APIs.
     * 
     * @param cacheConfiguration the cache configuration
     * @return a configured JedisPool
     */
    private JedisPool createJedisPool(CacheConfiguration cacheConfiguration) {
        DefaultJedisClientConfig.Builder clientConfigBuilder = DefaultJedisClientConfig.builder()
                .connectionTimeoutMillis(cacheConfiguration.getConnectionTimeoutInMilliSeconds())
                .socketTimeoutMillis(cacheConfiguration.getReadTimeoutInMilliSeconds())
                .password(cacheConfiguration.getPassword())
                .database(cacheConfiguration.getDb());
        
        // Add username if provided
        if (cacheConfiguration.getUsername() != null) {
            clientConfigBuilder.user(cacheConfiguration.getUsername());
        }
        
        // Configure SSL/TLS with the shared factory and parameters.
        if (cacheConfiguration.isTlsEnabled()) {
            clientConfigBuilder
                    .ssl(true)
                    .sslSocketFactory(getSSLSocketFactory())
                    .sslParameters(getSSLParameters());
        }
        
        HostAndPort hostAndPort = new HostAndPort(cacheConfiguration.getClusterIP(),cacheConfiguration.getClusterPort());

        return new JedisPool(getJedisPoolConfig(cacheConfiguration), hostAndPort, clientConfigBuilder.build());
    }

    /**
     * Builds a base DefaultJedisClientConfig.Builder with common settings (timeouts, user, password).
     * Caller must set database and SSL as needed for master vs sentinel.
     */
    private static DefaultJedisClientConfig.Builder buildJedisClientConfig(CacheConfiguration cacheConfiguration) {
        return DefaultJedisClientConfig.builder()
                .connectionTimeoutMillis(cacheConfiguration.getConnectionTimeoutInMilliSeconds())
                .socketTimeoutMillis(cacheConfiguration.getReadTimeoutInMilliSeconds())
                .user(cacheConfiguration.getUsername())
                .password(cacheConfiguration.getPassword());
    }

    
    /**
     * Creates a new JedisSentinelPool using native APIs.
     * 
     * @param cacheConfiguration the cache configuration with master name and sentinels ("host:port")
     * @return a configured JedisSentinelPool
     */
    private JedisSentinelPool createJedisSentinelPool(CacheConfiguration cacheConfiguration) {
        JedisPoolConfig poolConfig = getJedisPoolConfig(cacheConfiguration);

        DefaultJedisClientConfig.Builder masterClientConfigBuilder = buildJedisClientConfig(cacheConfiguration)
                .database(cacheConfiguration.getDb());
        DefaultJedisClientConfig.Builder sentinelClientConfigBuilder = buildJedisClientConfig(cacheConfiguration);
        
        // Configure SSL/TLS with the shared factory and parameters for both configs.
        if (cacheConfiguration.isTlsEnabled()) {
            masterClientConfigBuilder
                    .ssl(true)
                    .sslSocketFactory(getSSLSocketFactory())
                    .sslParameters(getSSLParameters());
            sentinelClientConfigBuilder
                    .ssl(true)
                    .sslSocketFactory(getSSLSocketFactory())
                    .sslParameters(getSSLParameters());
        }

        DefaultJedisClientConfig masterClientConfig = masterClientConfigBuilder.build();
        DefaultJedisClientConfig sentinelClientConfig = sentinelClientConfigBuilder.build();

        Set<HostAndPort> sentinelHostAndPorts = new HashSet<>();
        for (String sentinel : cacheConfiguration.getSentinels()) {
            List<String> sentinelHostPort = Splitter.on(':').splitToList(sentinel);
            sentinelHostAndPorts.add(new HostAndPort(sentinelHostPort.get(0), Integer.parseInt(sentinelHostPort.get(1))));
        }

        return new JedisSentinelPool(cacheConfiguration.getMasterName(), sentinelHostAndPorts, poolConfig, masterClientConfig, sentinelClientConfig);
    }



    private static JedisPoolConfig getJedisPoolConfig(CacheConfiguration cacheConfiguration) {
        final JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(cacheConfiguration.getMaxTotal());
        jedisPoolConfig.setMaxIdle(cacheConfiguration.getMaxIdle());
        jedisPoolConfig.setBlockWhenExhausted(true);
        jedisPoolConfig.setMaxWaitMillis(cacheConfiguration.getMaxWaitTimeinMilliSeconds());
        return jedisPoolConfig;
    }
}
