/*
 * Passes content through unchanged. ResponseCodec.create uses it when Content-Encoding is absent
 * or names anything other than gzip, x-gzip or br. It keeps that header value for callers.
 */
package com.zoho.log360.casb.crps.modifiers.response.codec;

import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.util.CharsetUtil;

import java.util.Objects;

/**
 * Returns the content as plain String without any compression
 */
public class DefaultCodec extends ResponseCodec {

    private final FullProxyResponse proxyResponse;
    private final String contentEncoding;

    public DefaultCodec(FullProxyResponse proxyResponse, String contentEncoding) {
        this.proxyResponse = proxyResponse;
        this.contentEncoding = contentEncoding;
    }

    @Override
    public byte[] compress(String decompressed) {
        // Null or empty text becomes an empty array; any other text is simply UTF-8 encoded.
        if (Objects.isNull(decompressed) || decompressed.isEmpty()) {
            return new byte[0];
        }
        return decompressed.getBytes(CharsetUtil.UTF_8);
    }

    @Override
    public String decompress() {
        // Returns the response's own content string without touching its raw bytes.
        return proxyResponse.content();
    }

    @Override
    public String contentEncoding() {
        return contentEncoding;
    }
}
