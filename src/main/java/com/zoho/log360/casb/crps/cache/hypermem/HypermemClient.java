/*
 * Singleton front end to a Redis-protocol cache reached through HypermemService, storing values as
 * Jackson JSON strings. Every operation goes through withJedis. withJedis first tries to
 * initialize the service if it is not available, then borrows a connection and runs the callback.
 * It always hands the connection to HypermemService.closeConnection. Any failure is logged and
 * returned as an empty Optional, so callers see cache errors as misses or false. Connection
 * failures call markUnavailable, which makes the availability check on later calls retry
 * initialization.
 */
package com.zoho.log360.casb.crps.cache.hypermem;

import com.zoho.log360.casb.crps.util.JacksonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class HypermemClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(HypermemClient.class);
    private static final HypermemClient INSTANCE = new HypermemClient();

    @FunctionalInterface
    private interface JedisCallback<T> {
        /**
         * Lets callbacks throw checked exceptions, such as Jackson's, which withJedis catches.
         */
        T call(Jedis jedis) throws Exception;
    }

    /**
     * try-with-resources on this wrapper passes the connection to closeConnection even when the
     * callback throws.
     */
    private record ManagedJedis(Jedis jedis) implements AutoCloseable {
        @Override
        public void close() {
            HypermemService.closeConnection(jedis);
        }
    }

    private HypermemClient() {
    }

    public static HypermemClient getInstance() {
        return INSTANCE;
    }

    private <T> Optional<T> withJedis(String operation, JedisCallback<T> callback) {
        // When the service is down and cannot be initialized, the operation is skipped and the
        // result is empty.
        if (!HypermemService.isAvailable() && !HypermemService.tryInitialize()) {
            return Optional.empty();
        }

        Jedis jedis;
        try {
            jedis = HypermemService.getConnection();
        } catch (Exception e) {
            // Failing to borrow a connection counts as an outage, just like a connection error
            // during a command.
            HypermemService.markUnavailable();
            LOGGER.warn("Hypermem {} failed: {}", operation, e.getMessage());
            return Optional.empty();
        }

        try (ManagedJedis managed = new ManagedJedis(jedis)) {
            // A callback that returns null, as the write operations do, also yields empty, so
            // empty alone does not mean failure.
            return Optional.ofNullable(callback.call(managed.jedis()));
        } catch (Exception e) {
            // Only connection errors mark the service unavailable. Serialization or command errors
            // are logged and reported as empty.
            if (e instanceof JedisConnectionException) {
                HypermemService.markUnavailable();
            }
            LOGGER.warn("Hypermem {} failed: {}", operation, e.getMessage());
            return Optional.empty();
        }
    }

    public boolean exists(String key) {
        // A failed check reads the same as an absent key.
        return withJedis("exists " + key, jedis -> jedis.exists(key)).orElse(false);
    }

    public void delete(String key) {
        withJedis("delete " + key, jedis -> {
            jedis.del(key);
            LOGGER.debug("Successfully deleted key: {}", key);
            return null;
        });
    }

    public <T> void set(String key, T value) {
        withJedis("set " + key, jedis -> {
            String jsonData = JacksonUtil.getMapper().writeValueAsString(value);
            jedis.set(key, jsonData);
            LOGGER.debug("Successfully stored JSON for key: {}", key);
            return null;
        });
    }

    public <T> boolean set(String key, T value, final long sec) {
        return withJedis("set " + key + " with TTL", jedis -> {
            String data = JacksonUtil.getMapper().writeValueAsString(value);
            jedis.setex(key, sec, data);
            LOGGER.debug("Succesfully set JSON for key : {} with TTL", key);
            // Returning TRUE lets isPresent report success; any failure gives false.
            return Boolean.TRUE;
        }).isPresent();
    }

    public <T> Optional<T> get(String key, Class<T> type) {
        return withJedis("get " + key, jedis -> {
            String jsonData = jedis.get(key);
            if (jsonData == null) {
                LOGGER.debug("No JSON found for key: {}", key);
                // A missing key yields empty, just as a failure does.
                return null;
            }
            T value = JacksonUtil.getMapper().readValue(jsonData, type);
            LOGGER.debug("Successfully retrieved JSON for key: {}", key);
            return value;
        });
    }

    public Optional<Map<String, String>> multiGet(List<String> keys, String cacheKeyPrefix) {
        return withJedis("multiGet", jedis -> {
            List<String> prefixedKeys = keys.stream().map(key -> cacheKeyPrefix + key).collect(Collectors.toList());
            // mget returns values in key order, so index i pairs each caller key with its value.
            List<String> values = jedis.mget(prefixedKeys.toArray(new String[0]));
            Map<String, String> result = new HashMap<>();
            for (int i = 0; i < keys.size(); i++) {
                String jsonValue = values != null && values.get(i) != null ? values.get(i) : null;
                // Missing or empty values map to "", so every requested key appears in the result.
                // For keys [a, b] where only prefix+a holds "\"x\"", the result is {a=x, b=""}.
                String deserializedValue = "";
                if (jsonValue != null && !jsonValue.isEmpty()) {
                    try {
                        deserializedValue = JacksonUtil.getMapper().readValue(jsonValue, String.class);
                    } catch (Exception e) {
                        LOGGER.error("Failed to deserialize value for key: {}, using raw value", keys.get(i));
                        // A value that is not a JSON string is kept as its raw text.
                        deserializedValue = jsonValue;
                    }
                }
                result.put(keys.get(i), deserializedValue);
            }
            return result;
        });
    }

    public void deletePattern(String pattern) {
        withJedis("deletePattern " + pattern, jedis -> {
            Set<String> keys = jedis.keys(pattern);
            // DEL is sent only when something matched, because Redis rejects DEL with no keys.
            if (!keys.isEmpty()) {
                jedis.del(keys.toArray(new String[0]));
                LOGGER.debug("Deleted {} keys matching pattern: {}", keys.size(), pattern);
            }
            return null;
        });
    }
}
