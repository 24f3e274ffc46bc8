/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.pipeline;

import com.zoho.nebula.requests.Request;

import java.util.NoSuchElementException;

/** The request a pipeline sends, with the data attributes it was sent with. */
public final class RequestContext {

    private final Request request;
    private final DataAttributes attributes;

    RequestContext(Request request, DataAttributes attributes) {
        this.request = request;
        this.attributes = attributes;
    }

    public Request getRequest() {
        return request;
    }

    public Value getContext(String name) {
        return new Value(attributes.get(name));
    }

    /** A data attribute, typed where it is read. */
    public static final class Value {

        private final Object value;

        private Value(Object value) {
            this.value = value;
        }

        /** @throws NoSuchElementException when nothing was put under the name */
        @SuppressWarnings("unchecked")
        public <T> T get() {
            if (value == null) {
                throw new NoSuchElementException("no data attribute");
            }
            return (T) value;
        }
    }
}
