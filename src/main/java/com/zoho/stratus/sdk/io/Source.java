/*
 * Describes a request body as its length, encoding, decompressed length, MD5 and digest metadata,
 * plus content(), which may throw IOException.
 */
package com.zoho.stratus.sdk.io;

import com.zoho.stratus.sdk.rest.model.Content;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;

import java.io.IOException;

public interface Source {
    Long contentLength(); // content length of within the body

    ContentEncoding contentEncoding();

    Long decompressedLength();

    String contentMd5();

    String contentDigest();

    Content content() throws IOException;
}
