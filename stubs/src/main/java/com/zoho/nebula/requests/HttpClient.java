/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import com.zoho.nebula.requests.utils.AttributeMap;

/** Sends requests. */
public interface HttpClient extends AutoCloseable {

    Call prepareRequest(Request request);

    @Override
    void close();

    /** One prepared request; call() sends it and waits for the response head. */
    interface Call {

        Response call();
    }

    interface Builder<B extends Builder<B>> {

        B proxyConfiguration(ProxyConfiguration proxyConfiguration);

        /** Builds with the given options; options left out or null take the defaults. */
        HttpClient buildWithDefaults(AttributeMap options);

        HttpClient build();
    }
}
