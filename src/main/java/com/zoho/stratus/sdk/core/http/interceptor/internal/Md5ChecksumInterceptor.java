/*
 * Adds a content-md5 header only when it is asked for and still missing. The body is streamed
 * through an MD5 digest into a null output stream, so no copy of it is kept. The Base64 of the
 * digest is then put on the request as the header.
 */
package com.zoho.stratus.sdk.core.http.interceptor.internal;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.RequestBody;
import com.zoho.stratus.sdk.core.http.interceptor.Context;
import com.zoho.stratus.sdk.core.http.interceptor.CoreInterceptorAttribute;
import com.zoho.stratus.sdk.core.http.interceptor.Interceptor;
import com.zoho.stratus.sdk.utils.Attributes;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

/**
 * Adds a content-md5 header (Base64 of the body's MD5) when the execution asks for one through
 * MD5_CHECKSUM_REQUIRED and the request has a body but no such header yet.
 */
public final class Md5ChecksumInterceptor implements Interceptor {

    /**
     * The same lower-case name is used both to look the header up and to put it.
     */
    private static final String CONTENT_MD5 = "content-md5";

    @Override
    public Request modifyHttpRequest(Context.ModifyHttpRequest context, Attributes attributes) {
        Request request = context.httpRequest();
        Optional<RequestBody> body = context.requestBody();
        // The request is returned unchanged in three cases: the attribute is not TRUE (null counts
        // as not asked), there is no body, or a content-md5 header is already set. A value the
        // caller gave is therefore kept.
        if (!Boolean.TRUE.equals(attributes.getAttribute(CoreInterceptorAttribute.MD5_CHECKSUM_REQUIRED))
                || body.isEmpty() || request.firstMatchingHeader(CONTENT_MD5).isPresent()) {
            return request;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (OutputStream out = new DigestOutputStream(OutputStream.nullOutputStream(), md5)) {
                // The whole body passes through the digest, and the null stream discards the
                // bytes.
                body.get().requestBodyContent().writeTo(out);
            }
            return request.putHeader(CONTENT_MD5, Strings.toBase64(md5.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            // A write failure and a missing MD5 algorithm both become an SdkLocalException that
            // keeps the cause.
            throw SdkLocalException.create("unable to compute the content-md5 of the request body", e);
        }
    }
}
