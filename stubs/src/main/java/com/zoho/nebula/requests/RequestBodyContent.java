/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import java.io.IOException;
import java.io.OutputStream;

/** A request body: writes itself to the connection. */
public interface RequestBodyContent {

    void writeTo(OutputStream out) throws IOException;
}
