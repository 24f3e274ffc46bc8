/*
 * Single-method contract for consuming an HTTP response body: read receives the response, which
 * carries the headers, and the body stream, and may fail with SdkException or IOException.
 */
package com.zoho.stratus.sdk.io;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.SdkException;

import java.io.IOException;
import java.io.InputStream;

public interface Sink {
    void read(Response response, InputStream responseStream) throws SdkException, IOException;
}
