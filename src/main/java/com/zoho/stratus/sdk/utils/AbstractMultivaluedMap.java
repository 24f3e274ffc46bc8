/*
 * Map from a key to a list of values, with every Map and MultivaluedMap operation delegated to the
 * store supplied by the subclass. Methods that add go through values(key), which creates the list
 * on first use, while getFirst only reads. entrySet returns the store's own entry set, so
 * AbstractMap's get, remove and iteration act on the store directly. toSingleValueMap keeps the
 * store's key order.
 */
package com.zoho.stratus.sdk.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the multi-valued maps: every operation works on the backing {@code store}.
 */
public abstract class AbstractMultivaluedMap<K, V> extends AbstractMap<K, List<V>> implements MultivaluedMap<K, V> {

    protected final Map<K, List<V>> store;

    protected AbstractMultivaluedMap(Map<K, List<V>> store) {
        this.store = store;
    }

    /**
     * Creates and stores an empty list the first time a key is written, so add on a new key leaves
     * a one-element list.
     */
    private List<V> values(K key) {
        return store.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @Override
    public Set<Entry<K, List<V>>> entrySet() {
        return store.entrySet();
    }

    @Override
    public List<V> put(K key, List<V> value) {
        return store.put(key, value);
    }

    @Override
    public V getFirst(K key) {
        List<V> values = store.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public void add(K key, V value) {
        values(key).add(value);
    }

    @Override
    public void addFirst(K key, V value) {
        values(key).add(0, value);
    }

    @Override
    public void addAll(K key, List<? extends V> values) {
        values(key).addAll(values);
    }

    @Override
    public void addAll(MultivaluedMap<K, V> map) {
        map.forEach(this::addAll);
    }

    @Override
    public void set(K key, V value) {
        // Replaces the key's list with a fresh one-element list; unlike add, this drops the
        // earlier values.
        List<V> values = new ArrayList<>();
        values.add(value);
        store.put(key, values);
    }

    @Override
    public void setAll(Map<K, V> values) {
        values.forEach(this::set);
    }

    @Override
    public Map<K, V> toSingleValueMap() {
        Map<K, V> single = new LinkedHashMap<>();
        // A key whose list is empty maps to null instead of being left out.
        store.forEach((k, v) -> single.put(k, v.isEmpty() ? null : v.get(0)));
        return single;
    }

    @Override
    public boolean equalsIgnoreValueOrder(MultivaluedMap<K, V> other) {
        if (other == this) {
            return true;
        }
        if (other == null || !keySet().equals(other.keySet())) {
            return false;
        }
        // Two maps are equal when they have the same keys and, for each key, every value occurs
        // the same number of times. [a, b, a] matches [a, a, b] but not [a, b, b]. The size check
        // rejects lists of different length before any counting.
        for (Entry<K, List<V>> e : store.entrySet()) {
            List<V> theirs = other.get(e.getKey());
            if (theirs == null || e.getValue().size() != theirs.size()
                    || !counts(e.getValue()).equals(counts(theirs))) {
                return false;
            }
        }
        return true;
    }

    private static <T> Map<T, Integer> counts(List<T> list) {
        Map<T, Integer> counts = new HashMap<>();
        for (T t : list) {
            counts.merge(t, 1, Integer::sum);
        }
        return counts;
    }
}
