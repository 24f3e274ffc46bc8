/*
 * Manages one process-wide Hypermem connection pool held in static state. The constructor stores
 * the Jedis pool config, start() schedules a background health check and attempts initialization,
 * and callers borrow connections with getConnection() and hand them back with closeConnection().
 * Initialization, markUnavailable and shutdown serialize on a shared lock, and a volatile
 * initialized flag is checked before and after locking so concurrent callers build the pool once.
 * A failed probe or markUnavailable() clears the flag, and the scheduler then probes again and
 * reinitializes at a fixed delay.
 */
package com.zoho.log360.casb.crps.cache.hypermem;

import com.zoho.cloud.client.HyperMemClient;
import com.zoho.log360.casb.crps.services.Service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;

public class HypermemService implements Service {
    private static final Logger LOGGER = LoggerFactory.getLogger(HypermemService.class);
    
    /**
     * Assigned during initialization and cleared when initialization fails or on shutdown;
     * volatile so the health-check thread and request threads read the latest value.
     */
    private static volatile HyperMemClient hyperMemClient;
    /**
     * Gates the public paths: getConnection refuses and isAvailable reports false while it is
     * false, and initializePool sets it only after a ping through a borrowed connection succeeds.
     */
    private static volatile boolean initialized = false;
    /**
     * Static but written by each constructor call, so the most recently constructed instance's
     * config is used for every later initialization attempt.
     */
    private static  JedisPoolConfig jedisPoolConfig;
    
    private static final HypermemConfigProps CONFIG_PROPS = HypermemConfigProps.props();
    private static final Object LOCK = new Object();

    /**
     * Daemon thread, so a pending health check does not keep the JVM alive; the executor belongs
     * to the instance while the client state it checks is static.
     */
    private final ScheduledExecutorService healthCheckExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "hypermem-health-check");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Non-null while a check is scheduled, which stops startHealthCheckScheduler from scheduling a
     * second one.
     */
    private ScheduledFuture<?> healthCheckFuture;

    public HypermemService(JedisPoolConfig jedisPoolConfig) {
        HypermemService.jedisPoolConfig = jedisPoolConfig;
    }

  
    @Override
    public boolean start() throws Exception {
        // Scheduling before the first attempt means a failed startup is retried in the background
        // when health checks are enabled.
        startHealthCheckScheduler();
        if (tryInitialize()) {
            return true;
        }
        LOGGER.warn("Failed to initialize Hypermem connection pool; server will start without cache");
        // Returning false instead of throwing lets the server keep running without the cache.
        return false;
    }



    /**
     * Attempt to initialize the Hypermem connection pool.
     * No-op if already initialized. Returns true if service is now available.
     * Safe to call multiple times.
     */
    public static boolean tryInitialize() {
        // Unlocked fast path; the flag is read again under LOCK because another thread may finish
        // initializing between the two reads.
        if (initialized) {
            return true;
        }
        // Without a config, which only the constructor supplies, there is nothing to build the
        // pool from.
        if (jedisPoolConfig == null) {
            return false;
        }
        synchronized (LOCK) {
            if (initialized) {
                return true;
            }
            return initializePool();
        }
    }

    /**
     * Internal method to initialize the connection pool.
     * Must be called while holding LOCK.
     */
    private static boolean initializePool() {
        try {
            // Order matters: the pool is registered, a client created, then a connection is
            // borrowed and pinged, and only then is the flag set, so a pool that cannot reach the
            // server is never reported available.
            HyperMemClient.initialize(
                CONFIG_PROPS.poolName(),
                CONFIG_PROPS.categoryName(),
                jedisPoolConfig
            );
            hyperMemClient = new HyperMemClient();
            verifyPoolConnection();
            initialized = true;
            LOGGER.info("Hypermem connection pool initialized successfully for pool: {}",
                CONFIG_PROPS.poolName());
            return true;
        } catch (Exception e) {
            hyperMemClient = null;
            initialized = false;
            LOGGER.debug("Hypermem initialization failure: {}", e.getMessage());
            return false;
        }
    }

    private static void verifyPoolConnection() throws Exception {
        verifyJedisConnection(hyperMemClient);
    }

    /**
     * Catches every exception and returns false, so the scheduled task never throws; with
     * scheduleWithFixedDelay a thrown exception would suppress all later runs.
     */
    private static boolean verifyConnectionAlive() {
        if (!initialized || hyperMemClient == null) {
            return false;
        }

        try {
            verifyJedisConnection(hyperMemClient);
            return true;
        } catch (Exception e) {
            LOGGER.debug("Hypermem health check failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * The finally block hands the borrowed connection back even when auth or ping throws, so
     * repeated probes do not drain the pool.
     */
    private static void verifyJedisConnection(HyperMemClient client) throws Exception {
        Jedis testJedis = null;
        try {
            testJedis = client.getHyperMemConnection(CONFIG_PROPS.poolName(), 0L);
            if (testJedis == null) {
                throw new IllegalStateException("Hypermem connection pool returned null Jedis");
            }
            
            // A null or empty password skips authentication.
            if (CONFIG_PROPS.password() != null && !CONFIG_PROPS.password().isEmpty()) {
                testJedis.auth(CONFIG_PROPS.username(), CONFIG_PROPS.password());
            }
            testJedis.ping();
        }
        finally {
            if (testJedis != null) {
                HyperMemClient.returnHyperMem(testJedis);
            }
        }
    }
    
    /**
     * Check if Hypermem is available for use.
     */
    public static boolean isAvailable() {
        // Reads only the flag without probing, so it can stay true after the server goes away
        // until a health check or a caller calls markUnavailable.
        return initialized;
    }

    /**
     * Mark Hypermem as unavailable (e.g., after connection error).
     * Allows retry on next attempt or health check.
     */
    public static void markUnavailable() {
        // Taken under LOCK so it cannot interleave with initializePool; the client reference is
        // kept, and only the flag changes.
        synchronized (LOCK) {
            if (!initialized) {
                return;
            }
            // allow retry on next attempt or health check
            initialized = false;
            LOGGER.warn("Hypermem marked unavailable; will retry on next operation or health check");
        }
    }
    
    @Override
    public void stop() {
        // The scheduler is stopped first so a pending run cannot reinitialize after shutdown
        // clears the state.
        stopHealthCheckScheduler();
        shutdown();
    }

    private void startHealthCheckScheduler() {
        if (!CONFIG_PROPS.healthCheckEnabled() || healthCheckFuture != null) {
            return;
        }

        // We'll retry the pool initialization if needed
        long intervalSeconds = CONFIG_PROPS.healthCheckIntervalSeconds();
        // Each run first clears the flag if the probe fails and then, in the same run, attempts
        // reinitialization; with an interval of 30 the first run is after 30 seconds and each next
        // one 30 seconds after the previous run ends.
        healthCheckFuture = healthCheckExecutor.scheduleWithFixedDelay(() -> {
            if (initialized && !verifyConnectionAlive()) {
                markUnavailable();
            }
            if (!initialized) {
                LOGGER.debug("Hypermem unavailable; scheduler retrying initialization");
                tryInitialize();
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    private void stopHealthCheckScheduler() {
        if (healthCheckFuture != null) {
            // cancel(false) lets a run already in progress finish rather than interrupting it.
            healthCheckFuture.cancel(false);
            healthCheckFuture = null;
        }
        healthCheckExecutor.shutdown();
    }


    public static Jedis getConnection() {
        if (!initialized || jedisPoolConfig == null) {
            throw new IllegalStateException("Hypermem service not initialized");
        }
        int attempts = 0;
        // Example: with maxRetryAttempts 3 and retryDelay 100, up to three borrows are made with a
        // 100 ms sleep after each of the first two failures, and the third failure throws with the
        // last exception as its cause.
        while (attempts < CONFIG_PROPS.maxRetryAttempts()) {
            try {
                Jedis jedis = hyperMemClient.getHyperMemConnection(CONFIG_PROPS.poolName(), 0L);
                if (jedis != null && CONFIG_PROPS.password() != null && !CONFIG_PROPS.password().isEmpty()) {
                    try {
                        jedis.auth(CONFIG_PROPS.username(), CONFIG_PROPS.password());
                    } catch (RuntimeException authError) {
                        // The connection goes back to the pool before the retry borrows another.
                        closeConnection(jedis);
                        throw authError;
                    }
                }
                return jedis;
            } catch (Exception e) {
                attempts++;
                LOGGER.warn("Failed to get Hypermem connection (attempt {}/{})", attempts, CONFIG_PROPS.maxRetryAttempts(), e);
                
                if (attempts == CONFIG_PROPS.maxRetryAttempts()) {
                    throw new RuntimeException("Failed to get Hypermem connection after " + 
                        CONFIG_PROPS.maxRetryAttempts() + " attempts", e);
                }
                
                try {
                    TimeUnit.MILLISECONDS.sleep(CONFIG_PROPS.retryDelay());
                } catch (InterruptedException ie) {
                    // Restores the interrupt status before throwing, so callers up the stack still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted while waiting to retry Hypermem connection", ie);
                }
            }
        }
        
        // Reached only when no retry attempt is configured
        throw new RuntimeException("Failed to get Hypermem connection");
    }


    /**
     * Ignores null and logs instead of throwing, so it can be called from finally blocks without
     * masking an earlier exception.
     */
    public static void closeConnection(Jedis jedis) {
        if (jedis != null) {
            try {
                HyperMemClient.returnHyperMem(jedis);
            } catch (Exception e) {
                LOGGER.error("Error while closing Hypermem connection", e);
            }
        }
    }


    public static void shutdown() {
        synchronized (LOCK) {
            // Clears both fields under LOCK, and logs completion only when the pool had been
            // marked initialized.
            if (initialized || hyperMemClient != null) {
                boolean wasInitialized = initialized;
                hyperMemClient = null;
                initialized = false;
                if (wasInitialized) {
                    LOGGER.info("Hypermem connection pool shutdown completed successfully");
                }
            }
        }
    }
}
