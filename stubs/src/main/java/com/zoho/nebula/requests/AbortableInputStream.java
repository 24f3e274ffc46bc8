/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A response body stream that can be given up before it is read to the end. */
public final class AbortableInputStream extends FilterInputStream {

    private AbortableInputStream(InputStream in) {
        super(in);
    }

    public static AbortableInputStream create(InputStream in) {
        return new AbortableInputStream(in);
    }

    /** Closes the stream, dropping what is left of the body. */
    public void abort() {
        try {
            close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
