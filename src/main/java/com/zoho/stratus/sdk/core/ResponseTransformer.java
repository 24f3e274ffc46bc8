/*
 * Turns an HTTP response into an SDK response; by default the connection is not kept open.
 */
package com.zoho.stratus.sdk.core;

import com.zoho.nebula.requests.Response;

import java.io.IOException;

@FunctionalInterface
public interface ResponseTransformer<T extends SdkResponse> {

    T transform(Response response) throws IOException;

    default boolean needsConnectionLeftOpen() {
        return false;
    }

}
