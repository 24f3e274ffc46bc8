/*
 * Sink that collects the whole response body in memory. Before reading, it refuses bodies whose
 * declared content-length reaches Integer.MAX_VALUE. Then it hands off to ContentSink, whose
 * verifyMd5Checksum flag comes from the Builder and is on by default. It keeps the byte buffer it
 * creates, so getBytes and the input stream return what was written.
 */
package com.zoho.stratus.sdk.io;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.internal.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

public class BufferingSink extends ContentSink {
    /**
     * A Java byte array cannot exceed int range, so this is the limit for buffering.
     */
    private static final long MAX_LEN = (long)Integer.MAX_VALUE;
    private ByteArrayOutputStream byteStream;

    private BufferingSink(boolean verifyMd5Checksum) {
        super(verifyMd5Checksum);
        this.byteStream = null;
    }

    @Override
    public  void read(Response response, InputStream responseStream) throws SdkException {
        Optional<String> contentLengthStr = response.firstMatchingHeader("content-length");
        if (contentLengthStr.isPresent()) {
            long len = HttpHeaders.getContentLength(contentLengthStr.get());
            // A length equal to the limit is rejected as well. A response with no content-length
            // header skips this check and is buffered as it comes.
            if (len >= MAX_LEN) {
                throw SdkLocalException.create("Cannot buffer entire body of response (content-length:" + len + " > max length" + MAX_LEN + ")");
            }
        }

        // The length check runs before any body bytes are read, so an oversized declared body
        // fails without buffering anything.
        super.read(response, responseStream);
    }

    @Override
    protected OutputStream createDestinationOutputStream() throws IOException {
        // Each call replaces the buffer, so getBytes reflects only the most recently created
        // stream.
        this.byteStream = new ByteArrayOutputStream();
        return this.byteStream;
    }

    @Override
    protected InputStream createDestinationInputStream() throws IOException {
        // Reads from a snapshot of the buffered bytes taken at call time.
        return new ByteArrayInputStream(this.getBytes());
    }

    public byte[] getBytes() {
        // Returns an empty array before any output stream has been created; otherwise toByteArray
        // returns a new copy on each call.
        return byteStream == null ? new byte[0] : byteStream.toByteArray();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static BufferingSink build() {
        return builder().build();
    }

    public static class Builder {
        private boolean verifyMd5Checksum;

        public Builder() {
            this.verifyMd5Checksum = true;
        }

        public BufferingSink  build() {
            return new BufferingSink(this.verifyMd5Checksum);
        }

        public Builder verifyMd5Checksum(boolean verify) {
            this.verifyMd5Checksum = verify;
            return this;
        }
    }
}
