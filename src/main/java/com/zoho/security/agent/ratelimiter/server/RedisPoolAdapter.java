package com.zoho.security.agent.ratelimiter.server;

import com.zoho.jedis.v448.Jedis;

/**
 * Hands out Redis connections for a cache configuration; the caller closes each connection to give
 * it back to its pool.
 */
public interface RedisPoolAdapter {

    void init(CacheConfiguration cacheConfiguration) throws Exception;

    Jedis getConnection(CacheConfiguration cacheConfiguration);
}
