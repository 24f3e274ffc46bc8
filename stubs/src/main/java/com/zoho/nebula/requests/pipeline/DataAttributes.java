/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.pipeline;

import java.util.HashMap;
import java.util.Map;

/** Named objects handed to the stages along with the request. */
public final class DataAttributes {

    private final Map<String, Object> attributes = new HashMap<>();

    public DataAttributes put(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    Object get(String name) {
        return attributes.get(name);
    }
}
