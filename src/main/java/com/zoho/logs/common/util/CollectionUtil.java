/*
 * Builds small lists that the caller may change later.
 */
package com.zoho.logs.common.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {

    private CollectionUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * A modifiable list that holds only element.
     */
    public static <T> List<T> singleElementList(T element) {
        // An ArrayList, so callers can add to it, and a null element is kept as it is.
        List<T> list = new ArrayList<>();
        list.add(element);
        return list;
    }
}
