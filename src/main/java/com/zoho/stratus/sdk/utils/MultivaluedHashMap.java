package com.zoho.stratus.sdk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete {@link HashMap} based implementation of {@link MultivaluedMap}.
 *
 */
public class MultivaluedHashMap<K,V> extends AbstractMultivaluedMap<K,V> {

    /**
     * Create an empty multi-valued map.
     */
    public MultivaluedHashMap() {
        super(new HashMap<>());
    }

    /**
     * Create an empty multi-valued map.
     *
     * @param initialCapacity The initial capacity of the underlying {@link HashMap}
     */
    public MultivaluedHashMap(int initialCapacity) {
        // This capacity sizes the key table only, not the value lists.
        super(new HashMap<>(initialCapacity));
    }

    /**
     * Create a multi-valued map initialized from a multi-valued map.
     *
     * @param map the multi-valued map containing the entries used to initialize
     *            this map.
     */
    public MultivaluedHashMap(MultivaluedMap<? extends K, ? extends V> map) {
        this();
        // Each value list is copied, so later changes to the source's lists do not reach this map.
        putAll(map);
    }

    /**
     * The type parameters bind the wildcard types of the source map so its entries can be stored
     * directly.
     */
    private <T extends K,U extends V> void putAll(MultivaluedMap<T,U> map) {
        for (Entry<T,List<U>> e: map.entrySet()) {
            store.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /**
     * Initialize a new multi-valued map from a standard Java {@link Map map}.
     *
     * @param map the Java map containing the entries used to initialize
     *            this map.
     */
    public MultivaluedHashMap(Map<? extends K, ? extends V> map) {
        this();
        // A null map fails here, after the empty store has already been created.
        Validate.paramNotNull(map, "initial map can not be null");
        for (Entry<? extends K, ? extends V> e : map.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }
}
