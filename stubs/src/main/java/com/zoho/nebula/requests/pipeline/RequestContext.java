/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests.pipeline;

import com.zoho.nebula.requests.Request;

import java.util.Optional;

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

    public <T> Optional<T> getContext(String name) {
        return attributes.get(name);
    }
}
