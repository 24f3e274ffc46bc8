/*
 * Loads values for a Caffeine loading cache while letting a per-thread condition keep a loaded
 * value out of the cache: ConditionalCache stores the condition with
 * setConditionalValueInThreadLocal, the cache calls load, and when shouldCache declines, load
 * parks the value in the thread local and returns null; the caller then reads it with
 * getLoadedValueFromThreadLocal before resetThreadLocal clears both slots.
 */
package com.zoho.logs.common.cache;

import com.zoho.logs.common.util.containers.MutableTuple;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;

public abstract class ConditionalCacheLoader<K, V, C> implements CacheLoader<K, V> {

    // Per thread: the condition value (T1) and a loaded value that was not cached (T2).
    private final ThreadLocal<MutableTuple<C, V>> conditionalCacheThreadLocal = ThreadLocal.withInitial(() -> new MutableTuple<>(null, null));

    protected ConditionalCacheLoader() {
    }

    @Override
    public V load(K key) throws Exception {
        V loadedValue = loadValue(key);
        if (shouldCache0(key, loadedValue, conditionalCacheThreadLocal.get().getT1())) {
            return loadedValue;
        } else {
            conditionalCacheThreadLocal.get().setT2(loadedValue); // Returning null keeps it out of the cache; the caller reads it from the thread local
            return null;
        }
    }

    /**
     * Consulted by getWithConditionalReload on a hit; returning true there discards the stored
     * entry and loads again.
     */
    public boolean isReload(K key, V cachedValue, C conditionValue) {
        return false;
    }

    public abstract V loadValue(K key) throws Exception;

    private boolean shouldCache0(K key, V cachedValue, C conditionValue) {
        // With no condition set, as on a plain get or getWithConditionalReload, every loaded value
        // is cached.
        if (conditionValue == null) {
            return true;
        }
        return shouldCache(key, cachedValue, conditionValue);
    }

    /**
     * The default keeps every value, so the condition has no effect unless a subclass overrides
     * this.
     */
    public boolean shouldCache(K key, V cachedValue, C conditionValue) {
        return true;
    }

    public void setConditionalValueInThreadLocal(C conditionValue) {
        conditionalCacheThreadLocal.get().setT1(conditionValue);
    }

    public void resetThreadLocal() {
        conditionalCacheThreadLocal.get().setT1(null);
        conditionalCacheThreadLocal.get().setT2(null);
    }

    public V getLoadedValueFromThreadLocal() {
        return conditionalCacheThreadLocal.get().getT2();
    }
}
