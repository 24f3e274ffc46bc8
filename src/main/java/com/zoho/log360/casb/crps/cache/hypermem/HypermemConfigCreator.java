/*
 * Builds a Jedis pool configuration from the hypermem properties. It copies pool limits, wait
 * time, connection tests and idle eviction one to one, and wraps the millisecond values in
 * Durations. Each call returns a new config object.
 */
package com.zoho.log360.casb.crps.cache.hypermem;

import java.time.Duration;

import redis.clients.jedis.JedisPoolConfig;

public class HypermemConfigCreator {

    private static final HypermemConfigProps CONFIG_PROPS = HypermemConfigProps.props();

    public JedisPoolConfig createPoolConfig() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(CONFIG_PROPS.maxTotal());
        poolConfig.setMaxIdle(CONFIG_PROPS.maxIdle());
        poolConfig.setMinIdle(CONFIG_PROPS.minIdle());
        // With the defaults, when all 100 connections are in use and blockWhenExhausted is true, a
        // borrower waits up to 1000 ms and then gets an exception.
        poolConfig.setMaxWait(Duration.ofMillis(CONFIG_PROPS.maxWait()));
        poolConfig.setTestOnBorrow(CONFIG_PROPS.testOnBorrow());
        poolConfig.setTestOnReturn(CONFIG_PROPS.testOnReturn());
        poolConfig.setTestWhileIdle(CONFIG_PROPS.testWhileIdle());
        poolConfig.setMinEvictableIdleTime(Duration.ofMillis(CONFIG_PROPS.minEvictableIdleTime()));
        poolConfig.setTimeBetweenEvictionRuns(Duration.ofMillis(CONFIG_PROPS.timeBetweenEvictionRuns()));
        poolConfig.setNumTestsPerEvictionRun(CONFIG_PROPS.numTestsPerEvictionRun());
        poolConfig.setBlockWhenExhausted(CONFIG_PROPS.blockWhenExhausted());
        return poolConfig;
    }
}
