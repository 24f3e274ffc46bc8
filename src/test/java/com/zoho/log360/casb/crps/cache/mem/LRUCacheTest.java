/*
 * Fills an LRUCache of capacity 2, reads "a" so it becomes the most recent, then adds "c". That
 * must evict "b", not "a".
 */
package com.zoho.log360.casb.crps.cache.mem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LRUCacheTest {

    @Test
    void evictsTheLeastRecentlyUsedEntry() {
        LRUCache<String, Boolean> cache = new LRUCache<>(2);
        cache.put("a", true);
        cache.put("b", false);
        cache.get("a"); // "b" is now the eldest
        cache.put("c", true);
        assertNull(cache.get("b"));
        assertEquals(true, cache.get("a"));
        assertEquals(true, cache.get("c"));
    }
}
