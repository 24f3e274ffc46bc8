package com.zoho.stratus.sdk.core.http;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.utils.Attributes;

import java.io.IOException;

/**
 * handle is the only abstract method, so a lambda can implement the interface;
 * needsConnectionLeftOpen keeps its default unless overridden.
 */
@FunctionalInterface
public interface HttpResponseHandler<T> {

    /**
     * Callback method to transform the http payload to the desired response type.
     * An instance of {@link Attributes} is also provided.
     *
     * @param response {@link Response}
     * @param attributes containers with additional attributes about the request
     * @return The transformed object
     */
    T handle(Response response, Attributes attributes) throws IOException;

    /**
     * Signals if the connection should be explicitly left open.
     * false by default.
     * To keep the connection open, implementations must override the function to return true.
     *
     * @return boolean indicating if the transport should keep the connection open
     */
    default boolean needsConnectionLeftOpen() {
        return false;
    }
}
