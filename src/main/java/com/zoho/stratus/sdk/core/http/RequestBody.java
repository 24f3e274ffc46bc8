/*
 * Pairs request body content with its MIME type and an optional length, checked once in the
 * private constructor so the getters return the stored values as they are. The two factories
 * differ only in whether a length is passed.
 */
package com.zoho.stratus.sdk.core.http;

import com.zoho.nebula.requests.RequestBodyContent;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Optional;

public final class RequestBody {
    private final RequestBodyContent bodyContent;
    private final Long contentLength;
    private final String contentType;

    private RequestBody(RequestBodyContent requestBodyContent, Long contentLen, String contentType) {
        this.bodyContent = Validate.paramNotNull(requestBodyContent, "requestBodyContent");
        // Null means the length is unknown and skips the check; a given length goes through
        // Validate.isNotNegative.
        this.contentLength = contentLen != null ? Validate.isNotNegative(contentLen, "Content-length") : null;
        this.contentType = Validate.paramNotNull(contentType, "contentType");
    }

    public static RequestBody fromRequestBodyContent(RequestBodyContent requestBodyContent, long contentLength,
                                                     String mimeType) {
        return new RequestBody(requestBodyContent, contentLength, mimeType);
    }

    public static RequestBody fromRequestBodyContent(RequestBodyContent requestBodyContent, String mimeType) {
        return new RequestBody(requestBodyContent, null, mimeType);
    }

    public RequestBodyContent requestBodyContent() {
        return bodyContent;
    }

    /**
     * Present for the factory taking a long, empty for the one without.
     */
    public Optional<Long> contentLength() {
        return Optional.ofNullable(contentLength);
    }

    public String contentType() {
        return contentType;
    }
}
