/*
 * Sink that copies the response body into an OutputStream the caller supplies. It passes false to
 * ContentSink, turning MD5 verification off, because createDestinationInputStream always throws
 * and what was written cannot be read back.
 */
package com.zoho.stratus.sdk.io;

import com.zoho.stratus.sdk.utils.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OutputStreamSink extends ContentSink {
    private final OutputStream os;

    private OutputStreamSink(OutputStream outputStream) {
        // Integrity checking is disabled because the written bytes cannot be reopened.
        super(false);
        this.os = outputStream;
    }

    protected OutputStream createDestinationOutputStream() throws IOException {
        // Returns the caller's stream itself, not a wrapper or copy.
        return this.os;
    }

    protected InputStream createDestinationInputStream() throws IOException {
        throw new UnsupportedOperationException("Integrity verification can not be done with OutputStreamSink");
    }

    public static Builder builder(OutputStream os) {
        return new Builder(os);
    }


    public static class Builder {
        private final OutputStream os;

        private Builder(OutputStream os) {
            // Null is rejected here, so a built sink always has a stream.
            this.os = Validate.paramNotNull(os, "'OutputStream'");
        }

        public OutputStreamSink build() {
            return new OutputStreamSink(this.os);
        }
    }
}
