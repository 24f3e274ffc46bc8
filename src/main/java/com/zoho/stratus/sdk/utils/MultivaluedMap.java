package com.zoho.stratus.sdk.utils;

import java.util.List;
import java.util.Map;

/**
 * A map of key-values pairs, described in terms of two generic types {@code <K, V>}, where each key
 * maintains a list of values {@code List<V>}.
 * <p>
 * The multi-valued map behaves in the same way as a simple map except that
 * each value in the map is represented as a list of values.
 *
 */
public interface MultivaluedMap<K, V> extends java.util.Map<K, List<V>> {

    /**
     * Get the first of the existing values of an existing key, or {@code null} if the key
     * does not exist in the multi-valued map.
     *
     * @param key the key.
     * @return the first of the existing values, or {@code null} if key does not exist.
     */
    V getFirst(K key);

    /**
     * Unlike Map.put, this adds a single value instead of replacing the key's whole list. addFirst
     * is specified to behave like this method when the key is absent, so implementations must keep
     * the two consistent.
     */
    void add(K key, V value);

    /**
     * Add a value to the beginning of the list of values for a key. If
     * the key is not present, this has the same effect as
     * {@link #add(Object, Object)}.
     *
     * @param key of the list of values to which {@code value} is to be added
     * @param value value to add
     */
    void addFirst(K key, V value);

    /**
     * Add multiple values to the list of values associated with a key.
     *
     * @param key the key of the list of values to which {@code values} are to be added.
     * @param values a list of values to be added.
     */
    void addAll(K key, List<? extends V> values);

    /**
     * Add all of the mapping from the supplied map to this multi-valued map.
     * If a key from the supplied map exists in this multi-valued map then the list
     * of values of the key from the supplied map is appended to the list
     * of values for the matched key in this multi-valued map.
     *
     * @param map the mappings to be added.
     */
    void addAll(MultivaluedMap<K, V> map);

    /**
     * setAll is specified as setting each key of its map, so it must agree with this method.
     * Map.get still returns a List, and getFirst gives a single value.
     */
    void set(K key, V value);

    /**
     * Set the value of every key in the supplied map.
     *
     * @param values a series of key -> value mappings.
     */
    void setAll(Map<K,V> values);

    /**
     * Return a simple map of unique key to value mappings present
     * within the multi-valued map.
     *
     * @return a single value map of cardinality equal to this multi-valued map.
     */
    Map<K, V> toSingleValueMap();

    /**
     * Compare for equality between objects of type MultivaluedMap, whilst ignoring the ordering
     * of the values inside any internal (potentially nested) lists of elements within the compared maps.
     *
     * @param other the multi-valued map that should be compared with the current multi-valued map.
     * @return {@code true} if the supplied map is equal to this multi-valued map, {@code false} otherwise.
     */
    boolean equalsIgnoreValueOrder(MultivaluedMap<K, V> other);
}
