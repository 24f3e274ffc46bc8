/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

/** A body read from a fresh stream of the supplier each time it is written. */
public final class ContentStreamRequestBody implements RequestBodyContent {

    private final Supplier<InputStream> contentStreamProvider;

    public ContentStreamRequestBody(Supplier<InputStream> contentStreamProvider) {
        this.contentStreamProvider = contentStreamProvider;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        try (InputStream in = contentStreamProvider.get()) {
            in.transferTo(out);
        }
    }
}
