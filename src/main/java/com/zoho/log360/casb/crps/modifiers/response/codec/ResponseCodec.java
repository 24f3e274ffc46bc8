package com.zoho.log360.casb.crps.modifiers.response.codec;

import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.util.Objects;

public abstract class ResponseCodec {

    /**
     * Maximum retries for decoder/encoder when content operation fails due to
     * {@code IOException}
     */
    protected static final int MAX_RETRY_COUNT = 1;

    /**
     * Compress the provided content as per their codec type
     *
     * @param decompressed plain content
     * @return compressed data as byte array
     */
    public byte[] compress(String decompressed) {
        // The base returns null. Subclasses override this.
        return null;
    }

    /**
     * Decompress content as per their codec type
     *
     * @return plain content as String
     */
    public String decompress() {
        return null;
    }

    /**
     * @return content encoding type of the codec uses
     */
    public String contentEncoding() {
        return null;
    }

    /**
     * Content Codec creator from factory pattern
     *
     * @param proxyResponse uses to build Decompressor based on content encoding
     *                      type
     * @return returns content coder based on compression type
     */
    public static ResponseCodec create(FullProxyResponse proxyResponse) {
        // Only the first Content-Encoding value is read. A chained value such as "gzip, br"
        // matches neither branch and falls back to DefaultCodec.
        final var contentEncoding = proxyResponse.response().headers().get(HttpHeaderNames.CONTENT_ENCODING);
        // The default applies unless a known encoding matches. The original header value is kept
        // for contentEncoding.
        ResponseCodec codec = new DefaultCodec(proxyResponse, contentEncoding);
        if (Objects.nonNull(contentEncoding)) {
            // Matching ignores case, so "GZIP" and "x-gzip" both select the gzip codec.
            if (HttpHeaderValues.GZIP.contentEqualsIgnoreCase(contentEncoding) ||
                    HttpHeaderValues.X_GZIP.contentEqualsIgnoreCase(contentEncoding)) {
                codec = new GZipCodec(proxyResponse, contentEncoding);
            } else if (HttpHeaderValues.BR.contentEqualsIgnoreCase(contentEncoding)) {
                codec = new BrotliCodec(proxyResponse, contentEncoding);
            }
        }
        return codec;
    }
}
