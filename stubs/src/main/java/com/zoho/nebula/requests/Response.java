/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** An HTTP response: status, headers (case-insensitive) and the body stream. */
public final class Response {

    private final int statusCode;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final AbortableInputStream content;

    Response(int statusCode, Map<String, List<String>> headers, AbortableInputStream content) {
        this.statusCode = statusCode;
        this.headers.putAll(headers);
        this.content = content;
    }

    public int statusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public Map<String, List<String>> headers() {
        return headers;
    }

    public Optional<String> firstMatchingHeader(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
    }

    public Optional<AbortableInputStream> content() {
        return Optional.ofNullable(content);
    }

    @Override
    public String toString() {
        return "Response(statusCode=" + statusCode + ", headers=" + headers + ")";
    }
}
