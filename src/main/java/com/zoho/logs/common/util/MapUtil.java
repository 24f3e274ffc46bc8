/*
 * Wraps maps so callers can't change them.
 */
package com.zoho.logs.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapUtil {

    private MapUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * A read-only copy that keeps the map's order.
     */
    public static <K, V> Map<K, V> makeImmutable(Map<K, V> map) {
        // The copy takes the input's iteration order, and later changes to the input don't show in
        // it; a null map throws NullPointerException.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
