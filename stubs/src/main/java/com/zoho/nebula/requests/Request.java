/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;

/** A mutable HTTP request; stages and signers change it in place. Header names are case-insensitive. */
public final class Request {

    private HttpMethod method = HttpMethod.GET;
    private Url url;
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private RequestBodyContent body;

    private Request() {
    }

    public static Request builder() {
        return new Request();
    }

    public Request method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpMethod method() {
        return method;
    }

    public Request url(Url url) {
        this.url = url;
        return this;
    }

    public Url url() {
        return url;
    }

    public String host() {
        return url == null ? null : url.host();
    }

    /** Sets the header to this one value. */
    public Request putHeader(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
        return this;
    }

    /** Adds a value to the header. */
    public Request appendHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }

    public Map<String, List<String>> headers() {
        return headers;
    }

    public Optional<String> firstMatchingHeader(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
    }

    public Request requestBody(RequestBodyContent body) {
        this.body = body;
        return this;
    }

    public Optional<RequestBodyContent> requestBody() {
        return Optional.ofNullable(body);
    }

    public Request contentStreamProvider(Supplier<InputStream> provider) {
        return requestBody(new ContentStreamRequestBody(provider));
    }

    @Override
    public String toString() {
        return "Request(" + method + " " + url + ", headers=" + headers.keySet() + ")";
    }
}
