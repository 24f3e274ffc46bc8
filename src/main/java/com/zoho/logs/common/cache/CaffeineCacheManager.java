/*
 * Builds Caffeine caches with the requested size bound, write expiry and optional loader, and
 * registers each one under a name so its statistics can be exported. Every create method goes
 * through getCacheBuilder, which turns on statistics recording, and then through track, which
 * appends the cache to the list kept for its name in the static CACHES map. getCacheStats and
 * getCacheStatsAsZLMap walk that map and turn each cache's CacheStats into one JSON object or
 * ZLMap, splitting the name at its first '#' into a class name and a cache name. ConditionalCache
 * pairs a loading cache with a ConditionalCacheLoader so that a per-call condition decides whether
 * a freshly loaded value is kept.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CollectionUtil;
import com.zoho.logs.common.util.Iterators;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.ThrowablesUtil;
import com.zoho.logs.common.wrapper.KeyBase;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Caffeine;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Policy;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.zoho.logs.shaded.com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates caches and tracks them by name so that their statistics can be reported.
 */
public class CaffeineCacheManager {

    /**
     * Key names used by cacheStatsToJsonObject; most counts are written twice, raw and as a
     * _Readable form from StringUtil.humanReadableNumber or DateUtil.humanReadableFromNanos.
     */
    private static final class CacheStatsParams {

        private static final String MAXIMUM_CACHE_SIZE = "MaximumCacheSize";

        private static final String TOTAL_LOAD_TIME_READABLE = "TotalLoadTime_Readable";

        private static final String TOTAL_LOAD_TIME = "TotalLoadTime";

        private static final String REQUEST_COUNT_READABLE = "RequestCount_Readable";

        private static final String REQUEST_COUNT = "RequestCount";

        private static final String AVERAGE_LOAD_PENALTY_READABLE = "AverageLoadPenalty_Readable";

        private static final String AVERAGE_LOAD_PENALTY = "AverageLoadPenalty";

        private static final String LOAD_EXCEPTION_RATE = "LoadExceptionRate";

        private static final String LOAD_EXCEPTION_COUNT_READABLE = "LoadExceptionCount_Readable";

        private static final String LOAD_EXCEPTION_COUNT = "LoadExceptionCount";

        private static final String LOAD_SUCCESS_COUNT_READABLE = "LoadSuccessCount_Readable";

        private static final String LOAD_SUCCESS_COUNT = "LoadSuccessCount";

        private static final String EVICTION_COUNT_READABLE = "EvictionCount_Readable";

        private static final String EVICTION_COUNT = "EvictionCount";

        private static final String IS_LOADING_CACHE = "IsLoadingCache";

        private static final String SIZE = "Size";

        private static final String MISS_RATE = "MissRate";

        private static final String MISS_COUNT_READABLE = "MissCount_Readable";

        private static final String MISS_COUNT = "MissCount";

        private static final String HIT_RATE = "HitRate";

        private static final String HIT_COUNT_READABLE = "HitCount_Readable";

        private static final String HIT_COUNT = "HitCount";
    }

    private static final Logger LOGGER = Logger.getLogger(CaffeineCacheManager.class.getName());

    /**
     * Separator used both to join name parts and to split them again in the stats methods;
     * String.split treats it as a regex, and '#' has no special meaning there.
     */
    private static final String JOINER_STRING = "#";

    /**
     * When false, builders skip recordStats, track returns at once and CACHES is left null; the
     * stats methods read CACHES, which is only built while this is true.
     */
    private static boolean cacheManagerEnabled = true;

    /**
     * Maps each formed name to every cache tracked under it, since several caches can share a
     * name. Values are held softly, so under memory pressure the collector may drop a name's list,
     * after which those caches keep working but no longer appear in reports.
     */
    private static Cache<String, List<Cache<?, ?>>> CACHES;

    static {
        if (cacheManagerEnabled) {
            CACHES = Caffeine.newBuilder().softValues().build();
        } else {
            CACHES = null;
        }
    }

    /**
     * Throwing here makes even reflective construction fail; every member is static.
     */
    private CaffeineCacheManager() {
        throw new UnsupportedOperationException("This is a factory class and cannot be instantiated");
    }

    /**
     * Name of a tracked cache, formed lazily from the class's simple name and the given parts joined by '#'.
     */
    public static class CacheName {

        private static final Joiner JOINER = Joiner.on(JOINER_STRING);

        Class<?> clazz;

        Object[] names;

        /**
         * Result of formName, filled on the first toString; two threads racing on the first call
         * both compute the same string, so either write is fine.
         */
        String name = null;

        public CacheName(Class<?> clazz, Object... names) {
            this.clazz = clazz;
            this.names = names;
        }

        private static String formName(Class<?> clazz, Object... names) {
            return JOINER.join(Iterators.iterable(clazz.getSimpleName(), names));
        }

        @Override
        public String toString() {
            if (name == null) {
                name = formName(clazz, names);
            }
            return name;
        }
    }

    /**
     * The name string is not built here but on the first toString, called by track or a report.
     * Example: formName(Foo.class, "users", 5) becomes "Foo#users#5", reported as class name "Foo"
     * and name "users#5".
     */
    public static CacheName formName(Class<?> clazz, Object... names) {
        return new CacheName(clazz, names);
    }

    static Caffeine<Object, Object> getCacheBuilder() {
        Caffeine<Object, Object> newBuilder = Caffeine.newBuilder();
        if (cacheManagerEnabled) {
            // Without recordStats Caffeine keeps no counters and stats() returns all zeros, so the
            // reports would carry no figures.
            newBuilder = newBuilder.recordStats();
        }
        return newBuilder;
    }

    /**
     * Registration never fails the caller: any exception, including one thrown while forming the
     * name, is logged and the create method still returns the cache. Every call in this class
     * passes true for the track flag.
     */
    static void track(CacheName cacheName, Cache<?, ?> cache, boolean track) {
        try {
            if (!cacheManagerEnabled || !track) {
                return;
            }
            String name;
            if (cacheName == null) {
                LOGGER.log(Level.INFO, "Encountered null cache name for {0}.", cache);
                // A null name is filed under the empty key, which the reports show as an empty
                // class name with no name entry.
                name = "";
            } else {
                name = cacheName.toString();
            }
            // compute runs atomically per key, so two caches registered under the same name at
            // once both land in the list; the copy-on-write list lets the stats methods iterate
            // while another thread appends.
            CACHES.asMap().compute(name, (key, existingCaches) -> {
                if (existingCaches == null) {
                    return new CopyOnWriteArrayList<>(CollectionUtil.singleElementList(cache));
                }
                existingCaches.add(cache);
                return existingCaches;
            });
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "{0} exception during track operation for {1}", new Object[] { e, cacheName });
        }
    }

    /**
     * Size-bounded loading cache; once it holds more than maximumCacheSize entries Caffeine evicts
     * some, and each eviction shows up in EvictionCount.
     */
    public static <K extends KeyBase, V> LoadingCache<K, V> createCacheForCompositeKey(CacheName name, long maximumCacheSize, CacheLoader<? super K, V> loader) {
        LoadingCache<K, V> cache = getCacheBuilder().maximumSize(maximumCacheSize).build(loader);
        track(name, cache, true);
        return cache;
    }

    public static <K extends KeyBase, V> LoadingCache<K, V> createCacheForCompositeKey(CacheName name, long maximumCacheSize, long expireDuration, TimeUnit timeUnit, CacheLoader<? super K, V> loader) {
        // Entries expire the given duration after they were last written or replaced, whichever
        // bound is reached first removes them.
        LoadingCache<K, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).maximumSize(maximumCacheSize).build(loader);
        track(name, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <K extends KeyBase, V> Cache<K, V> createCacheForCompositeKey(CacheName name, long maximumCacheSize) {
        // Raw type because the shared builder is typed Object, Object, so build() yields
        // Cache<Object, Object> and the result is returned as Cache<K, V> unchecked.
        Cache cache = getCacheBuilder().maximumSize(maximumCacheSize).build();
        track(name, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> LoadingCache<String, V> createCacheForStringKey(CacheName name, long maximumCacheSize, long expireDuration, TimeUnit timeUnit, CacheLoader<? super String, V> loader) {
        LoadingCache<String, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).maximumSize(maximumCacheSize).build(loader);
        track(name, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> LoadingCache<String, V> createCacheForStringKey(CacheName name, long maximumCacheSize, CacheLoader<? super String, V> loader) {
        LoadingCache<String, V> cache = getCacheBuilder().maximumSize(maximumCacheSize).build(loader);
        track(name, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> Cache<String, V> createCacheForStringKey(CacheName cacheName, int expireDuration, TimeUnit minutes) {
        // Bounded only by time: with no maximumSize the cache holds any number of entries until
        // they expire, and its MaximumCacheSize is reported as -1. The parameter named minutes
        // accepts any unit.
        Cache<String, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, minutes).build();
        track(cacheName, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> Cache<String, V> createCacheForStringKey(CacheName cacheName, long maximumCacheSize) {
        Cache<String, V> cache = getCacheBuilder().maximumSize(maximumCacheSize).build();
        track(cacheName, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> LoadingCache<Long, V> createCacheForLongKey(CacheName name, long maximumCacheSize, long expireDuration, TimeUnit timeUnit, CacheLoader<? super Long, V> loader) {
        LoadingCache<Long, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, timeUnit).maximumSize(maximumCacheSize).build(loader);
        track(name, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> LoadingCache<Long, V> createCacheForLongKey(CacheName name, long maximumCacheSize, CacheLoader<? super Long, V> loader) {
        LoadingCache<Long, V> cache = getCacheBuilder().maximumSize(maximumCacheSize).build(loader);
        track(name, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> Cache<Long, V> createCacheForLongKey(CacheName cacheName, int expireDuration, TimeUnit minutes) {
        // Same time-only bound as the string-keyed variant; Long keys compare by value through
        // equals.
        Cache<Long, V> cache = getCacheBuilder().expireAfterWrite(expireDuration, minutes).build();
        track(cacheName, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <V> Cache<Long, V> createCacheForLongKey(CacheName cacheName, long maximumCacheSize) {
        Cache<Long, V> cache = getCacheBuilder().maximumSize(maximumCacheSize).build();
        track(cacheName, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <K, V> Cache<K, V> createCacheForObjectKey(CacheName cacheName, long maximumCacheSize) {
        Cache<K, V> cache = getCacheBuilder().maximumSize(maximumCacheSize).build();
        track(cacheName, cache, true);
        return cache;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <K, V, C> ConditionalCache<K, V, C> createConditionalLoadingCache(CacheName name, long maxCacheSize, ConditionalCacheLoader<K, V, C> loader) {
        // The same loader object serves as the cache's CacheLoader and is kept by
        // ConditionalCache, so thread-local state set through the wrapper is what load reads.
        LoadingCache<K, V> cache = getCacheBuilder().maximumSize(maxCacheSize).build(loader);
        track(name, cache, true);
        return new ConditionalCache<>(cache, loader);
    }

    public static class ConditionalCache<K, V, C> {

        private final LoadingCache<K, V> cache;

        private final ConditionalCacheLoader<K, V, C> loader;

        public ConditionalCache(LoadingCache<K, V> cache, ConditionalCacheLoader<K, V, C> loader) {
            this.cache = Objects.requireNonNull(cache);
            this.loader = Objects.requireNonNull(loader);
        }

        /**
         * The condition goes into the loader's thread local before the lookup because Caffeine
         * runs the loader on the calling thread inside get. On a hit the stored value returns and
         * the condition is not consulted. On a miss, if shouldCache rejects the value, load
         * returns null, Caffeine stores nothing and get returns null, so the value is read from
         * the thread local instead; the next call for that key loads again.
         */
        public V getWithConditionalCache(K key, C conditionalValue) {
            try {
                Objects.requireNonNull(conditionalValue);
                loader.setConditionalValueInThreadLocal(conditionalValue);
                V cachedValue = cache.get(key);
                if (cachedValue != null) {
                    return cachedValue;
                }
                return loader.getLoadedValueFromThreadLocal();
            } finally {
                // Clearing both slots in finally keeps a pooled thread's next lookup from seeing
                // this call's condition or value, even when the load throws.
                loader.resetThreadLocal();
            }
        }

        /**
         * No condition is placed in the thread local on this path, so any load it triggers is
         * cached. The condition only feeds isReload; with the default isReload returning false
         * this acts like a plain get.
         */
        public V getWithConditionalReload(K key, C conditionalValue) {
            Objects.requireNonNull(conditionalValue);
            V cachedValue = cache.getIfPresent(key);
            if (cachedValue == null) {
                return cache.get(key);
            } else {
                if (loader.isReload(key, cachedValue, conditionalValue)) {
                    // Invalidating first makes the following get miss and run the loader rather
                    // than return the stored entry again.
                    cache.invalidate(key);
                    cachedValue = cache.get(key);
                }
                return cachedValue;
            }
        }

        public void invalidateAll() {
            cache.invalidateAll();
        }

        public void invalidate(K key) {
            cache.invalidate(key);
        }
    }

    /**
     * Caffeine wraps a checked exception thrown by a loader in CompletionException; this rethrows
     * the cause returned by ThrowablesUtil.getExceptionCause so callers see the loader's
     * exception. Unchecked exceptions from get are not caught here and pass through.
     */
    public static <K, V> V getValueFromCache(LoadingCache<K, V> cache, K key) throws Exception {
        try {
            return cache.get(key);
        } catch (CompletionException e) {
            throw (Exception) ThrowablesUtil.getExceptionCause(e);
        }
    }

    /**
     * One entry per tracked cache, not per name: a name shared by three caches yields three
     * entries with the same class name and name.
     */
    public static JSONArray getCacheStats() {
        JSONArray containerJson = new JSONArray();
        for (Map.Entry<String, List<Cache<?, ?>>> e : CACHES.asMap().entrySet()) {
            for (Cache<?, ?> cache : e.getValue()) {
                JSONObject json = cacheStatsToJsonObject(cache);
                // The limit of 2 splits only at the first '#': "Foo#users#5" gives ["Foo",
                // "users#5"], while a name with no '#' gives one element and the name key is left
                // out.
                String[] classAndCacheName = e.getKey().split(JOINER_STRING, 2);
                json.put("CLASS_NAME", classAndCacheName[0]);
                if (classAndCacheName.length >= 2) {
                    json.put("NAME", classAndCacheName[1]);
                }
                containerJson.put(json);
            }
        }
        return containerJson;
    }

    private static JSONObject cacheStatsToJsonObject(Cache<?, ?> cache) {
        JSONObject json = new JSONObject();
        // stats() returns a snapshot, so every figure below comes from the same moment.
        CacheStats stats = cache.stats();
        long hitCount = stats.hitCount();
        long missCount = stats.missCount();
        long evictionCount = stats.evictionCount();
        long loadSuccessCount = stats.loadSuccessCount();
        long loadExceptionCount = stats.loadFailureCount();
        long requestCount = stats.requestCount();
        // Caffeine computes the average load penalty as total load time in nanoseconds divided by
        // successful plus failed loads, and gives 0 when nothing has loaded.
        double averageLoadPenalty = NumberUtil.getRoundedDecimal(4, stats.averageLoadPenalty());
        double totalLoadTime = stats.totalLoadTime();
        json.put(CacheStatsParams.HIT_COUNT, hitCount);
        json.put(CacheStatsParams.HIT_COUNT_READABLE, StringUtil.humanReadableNumber(hitCount));
        // Rates are rounded to four decimals; 3 hits and 1 miss give a hit rate of 0.75 and a miss
        // rate of 0.25, and with no requests Caffeine reports 1.0 and 0.0.
        json.put(CacheStatsParams.HIT_RATE, NumberUtil.getRoundedDecimal(4, stats.hitRate()));
        json.put(CacheStatsParams.MISS_COUNT, missCount);
        json.put(CacheStatsParams.MISS_COUNT_READABLE, StringUtil.humanReadableNumber(missCount));
        json.put(CacheStatsParams.MISS_RATE, NumberUtil.getRoundedDecimal(4, stats.missRate()));
        // estimatedSize is approximate and can still count entries awaiting eviction or expiry
        // cleanup.
        json.put(CacheStatsParams.SIZE, cache.estimatedSize());
        json.put(CacheStatsParams.IS_LOADING_CACHE, cache instanceof LoadingCache);
        json.put(CacheStatsParams.EVICTION_COUNT, evictionCount);
        json.put(CacheStatsParams.EVICTION_COUNT_READABLE, StringUtil.humanReadableNumber(evictionCount));
        json.put(CacheStatsParams.LOAD_SUCCESS_COUNT, loadSuccessCount);
        json.put(CacheStatsParams.LOAD_SUCCESS_COUNT_READABLE, StringUtil.humanReadableNumber(loadSuccessCount));
        json.put(CacheStatsParams.LOAD_EXCEPTION_COUNT, loadExceptionCount);
        json.put(CacheStatsParams.LOAD_EXCEPTION_COUNT_READABLE, StringUtil.humanReadableNumber(loadExceptionCount));
        json.put(CacheStatsParams.LOAD_EXCEPTION_RATE, NumberUtil.getRoundedDecimal(4, stats.loadFailureRate()));
        json.put(CacheStatsParams.AVERAGE_LOAD_PENALTY, NumberUtil.getRoundedDecimal(4, averageLoadPenalty));
        // The penalty is cast to whole nanoseconds before formatting, so 1500.7 ns is shown from
        // 1500.
        json.put(CacheStatsParams.AVERAGE_LOAD_PENALTY_READABLE, DateUtil.humanReadableFromNanos((long) NumberUtil.getRoundedDecimal(4, averageLoadPenalty)));
        json.put(CacheStatsParams.REQUEST_COUNT, requestCount);
        json.put(CacheStatsParams.REQUEST_COUNT_READABLE, StringUtil.humanReadableNumber(requestCount));
        json.put(CacheStatsParams.TOTAL_LOAD_TIME, totalLoadTime);
        json.put(CacheStatsParams.TOTAL_LOAD_TIME_READABLE, DateUtil.humanReadableFromNanos((long) totalLoadTime));
        // -1 when the cache has no size bound, as for the expiry-only create methods.
        json.put(CacheStatsParams.MAXIMUM_CACHE_SIZE, cache.policy().eviction().map(Policy.Eviction::getMaximum).orElse(-1L));
        return json;
    }

    /**
     * Same figures as cacheStatsToJsonObject with snake_case keys and no readable forms;
     * total_load_time stays in nanoseconds as a long.
     */
    private static ZLMap cacheStatsToZLMap(Cache<?, ?> cache) {
        ZLMap map = new ZLMap();
        CacheStats stats = cache.stats();
        map.put("hit_count", stats.hitCount());
        map.put("hit_rate", NumberUtil.getRoundedDecimal(4, stats.hitRate()));
        map.put("miss_count", stats.missCount());
        map.put("miss_rate", NumberUtil.getRoundedDecimal(4, stats.missRate()));
        map.put("size", cache.estimatedSize());
        map.put("is_loading_cache", cache instanceof LoadingCache);
        map.put("eviction_count", stats.evictionCount());
        map.put("load_success_count", stats.loadSuccessCount());
        map.put("load_exception_count", stats.loadFailureCount());
        map.put("load_exception_rate", NumberUtil.getRoundedDecimal(4, stats.loadFailureRate()));
        map.put("average_load_penalty", NumberUtil.getRoundedDecimal(4, stats.averageLoadPenalty()));
        map.put("request_count", stats.requestCount());
        map.put("total_load_time", stats.totalLoadTime());
        map.put("maximum_cache_size", cache.policy().eviction().map(Policy.Eviction::getMaximum).orElse(-1L));
        return map;
    }

    /**
     * Same walk and split as getCacheStats, writing class_name and name into each map.
     */
    public static List<ZLMap> getCacheStatsAsZLMap() {
        List<ZLMap> cacheStatsList = new ArrayList<>();
        for (Map.Entry<String, List<Cache<?, ?>>> e : CACHES.asMap().entrySet()) {
            for (Cache<?, ?> cache : e.getValue()) {
                ZLMap map = cacheStatsToZLMap(cache);
                String[] classAndCacheName = e.getKey().split(JOINER_STRING, 2);
                map.put("class_name", classAndCacheName[0]);
                if (classAndCacheName.length >= 2) {
                    map.put("name", classAndCacheName[1]);
                }
                cacheStatsList.add(map);
            }
        }
        return cacheStatsList;
    }

    /**
     * Subclasses implement loadValue, and load hands every key straight to it.
     */
    public static abstract class LogsCacheLoader<K, V> implements CacheLoader<K, V> {

        @Override
        public V load(K key) throws Exception {
            return loadValue(key);
        }

        protected abstract V loadValue(K key) throws Exception;
    }

}
