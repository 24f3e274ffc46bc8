package com.zoho.stratus.sdk.core.io;

import com.zoho.nebula.requests.AbortableInputStream;
import com.zoho.nebula.requests.Response;

import java.io.FilterInputStream;

/**
 * An object's content as it streams from the response; the response stays at hand for its headers.
 */
public final class ContentInputStream extends FilterInputStream {

    private final Response response;

    public ContentInputStream(AbortableInputStream in, Response response) {
        super(in);
        this.response = response;
    }

    public Response response() {
        return response;
    }

    /** Gives up the rest of the content and closes the connection's stream. */
    public void abort() {
        ((AbortableInputStream) in).abort();
    }
}
