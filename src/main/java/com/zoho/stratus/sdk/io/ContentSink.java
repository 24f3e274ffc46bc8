package com.zoho.stratus.sdk.io;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.internal.HttpHeaders;
import com.zoho.stratus.sdk.utils.IOUtils;
import com.zoho.stratus.sdk.utils.Md5;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

/**
 * A sink that copies the response content to the destination its subclass opens, and, when asked,
 * checks the copy's MD5 against the object's etag.
 */
public abstract class ContentSink implements Sink {

    private final boolean verifyMd5Checksum;

    protected ContentSink(boolean verifyMd5Checksum) {
        this.verifyMd5Checksum = verifyMd5Checksum;
    }

    protected abstract OutputStream createDestinationOutputStream() throws IOException;

    protected abstract InputStream createDestinationInputStream() throws IOException;

    @Override
    public void read(Response response, InputStream responseStream) throws SdkException {
        try {
            OutputStream out = createDestinationOutputStream();
            IOUtils.copy(responseStream, out);
            out.flush();
            if (verifyMd5Checksum) {
                verify(response);
            }
        } catch (IOException e) {
            throw SdkLocalException.create("unable to write the response content to the sink", e);
        }
    }

    /** Only a whole object (not a range) with a strong etag of 32 hex digits has an MD5 to check against. */
    private void verify(Response response) throws IOException {
        Optional<String> etag = response.firstMatchingHeader("etag").map(HttpHeaders::getEtag);
        if (response.statusCode() == 206 || etag.isEmpty() || !etag.get().matches("\"[0-9a-fA-F]{32}\"")) {
            return;
        }
        try (InputStream in = createDestinationInputStream()) {
            String md5 = Md5.hex(in);
            if (!etag.get().equalsIgnoreCase("\"" + md5 + "\"")) {
                throw SdkLocalException.create("content checksum " + md5 + " does not match etag " + etag.get());
            }
        }
    }
}
