/*
 * Keeps two concurrent maps in step so that each key has one value and each value one key; put is
 * synchronized so both maps change together.
 */
package com.zoho.instrument.ma;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A one-to-one map that looks up both ways. */
public class BidirectionalMap<K, V> {

	private final Map<K, V> keyToValue = new ConcurrentHashMap<>();
	private final Map<V, K> valueToKey = new ConcurrentHashMap<>();

	public synchronized void put(K key, V value) {
		V old = keyToValue.put(key, value);
		if (old != null) {
			valueToKey.remove(old);
		}
		// Giving a value to a new key drops the key it had before.
		K oldKey = valueToKey.put(value, key);
		if (oldKey != null && !oldKey.equals(key)) {
			keyToValue.remove(oldKey);
		}
	}

	public V getValue(K key) {
		return keyToValue.get(key);
	}

	public K getKey(V value) {
		return valueToKey.get(value);
	}
}
