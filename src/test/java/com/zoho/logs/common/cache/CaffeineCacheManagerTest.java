/*
 * Tests CaffeineCacheManager's registry of named caches through the JSON stats it reports, plus
 * two loading variants. Each cache is created with a name from formName and a maximum size of 10,
 * and statsOf finds its entry in getCacheStats by NAME. The tests cover hit and miss counting, a
 * loader's checked exception reaching the caller as itself, and a conditional cache that stores a
 * value only when shouldCache agrees.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CaffeineCacheManagerTest {

    /**
     * Scans every registered cache's stats in order and returns null when no entry has the name;
     * optString lets entries without a NAME be skipped rather than throw.
     */
    private static JSONObject statsOf(String name) {
        JSONArray stats = CaffeineCacheManager.getCacheStats();
        for (int i = 0; i < stats.length(); i++) {
            JSONObject json = stats.getJSONObject(i);
            if (name.equals(json.optString("NAME"))) {
                return json;
            }
        }
        return null;
    }

    @Test
    void trackedCacheReportsItsStats() {
        LoadingCache<String, Integer> cache = CaffeineCacheManager.createCacheForStringKey(
                CaffeineCacheManager.formName(CaffeineCacheManagerTest.class, "lengths", 1), 10, String::length);
        // The first get of abc loads it (miss), the second hits, and de loads (miss): 1 hit, 2
        // misses and 2 loads, so the hit rate 1/3 is reported to four places as 0.3333.
        cache.get("abc");
        cache.get("abc");
        cache.get("de");
        JSONObject json = statsOf("lengths#1");
        assertNotNull(json);
        assertEquals("CaffeineCacheManagerTest", json.getString("CLASS_NAME"));
        assertEquals(1, json.getLong("HitCount"));
        assertEquals(2, json.getLong("MissCount"));
        assertEquals(2, json.getLong("LoadSuccessCount"));
        assertEquals(0.3333, json.getDouble("HitRate"));
        assertEquals(10, json.getLong("MaximumCacheSize"));
        assertEquals(true, json.getBoolean("IsLoadingCache"));
    }

    @Test
    void loaderExceptionReachesCallerUnwrapped() {
        LoadingCache<String, String> cache = CaffeineCacheManager.createCacheForStringKey(
                CaffeineCacheManager.formName(CaffeineCacheManagerTest.class, "failing"), 10, key -> {
                    // The loader throws a checked IOException; getValueFromCache is expected to
                    // rethrow it as is, not inside a wrapper.
                    throw new IOException("no " + key);
                });
        IOException e = assertThrows(IOException.class, () -> CaffeineCacheManager.getValueFromCache(cache, "x"));
        assertEquals("no x", e.getMessage());
    }

    @Test
    void conditionalCacheKeepsDeclinedValuesOut() {
        ConditionalCacheLoader<String, String, Boolean> loader = new ConditionalCacheLoader<>() {
            @Override
            public String loadValue(String key) {
                return key.toUpperCase();
            }

            @Override
            public boolean shouldCache(String key, String value, Boolean cacheIt) {
                // The third type argument is a flag given with each get, and it alone decides
                // whether the value is stored.
                return cacheIt;
            }
        };
        CaffeineCacheManager.ConditionalCache<String, String, Boolean> cache = CaffeineCacheManager.createConditionalLoadingCache(
                CaffeineCacheManager.formName(CaffeineCacheManagerTest.class, "conditional"), 10, loader);
        // With false the value is computed and returned but not stored, so the size stays 0 and
        // the loader's thread-local keeps no value afterwards.
        assertEquals("A", cache.getWithConditionalCache("a", false));
        assertNull(loader.getLoadedValueFromThreadLocal());
        JSONObject json = statsOf("conditional");
        assertEquals(0, json.getLong("Size"));
        // The same key with true is loaded again and kept, bringing the size to 1.
        assertEquals("A", cache.getWithConditionalCache("a", true));
        assertEquals(1, statsOf("conditional").getLong("Size"));
    }
}
