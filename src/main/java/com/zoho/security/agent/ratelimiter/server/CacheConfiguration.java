package com.zoho.security.agent.ratelimiter.server;

import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Where and how a rate limiter's Redis is reached. REDIS_CLUSTER is a plain pool on clusterIP and
 * clusterPort; REDIS_SENTINEL finds the master named masterName through the sentinels ("host:port").
 * Pools are kept per configuration, so equal configurations share one pool.
 */
@Getter
@Builder
@EqualsAndHashCode
public class CacheConfiguration {

    public enum ConfigurationType {
        REDIS_CLUSTER, REDIS_SENTINEL
    }

    private final ConfigurationType configurationType;
    private final String clusterIP;
    private final int clusterPort;
    private final Set<String> sentinels;
    private final String masterName;
    private final String username;
    private final String password;
    private final int db;
    private final boolean tlsEnabled;
    private final int connectionTimeoutInMilliSeconds;
    private final int readTimeoutInMilliSeconds;
    private final int maxTotal;
    private final int maxIdle;
    private final long maxWaitTimeinMilliSeconds;
    private final int shard;
    private final String poolName;
    private final String category;
}
