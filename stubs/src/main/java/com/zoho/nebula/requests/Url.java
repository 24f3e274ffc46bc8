/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import okhttp3.HttpUrl;

/**
 * An absolute URL over OkHttp's HttpUrl. A host may carry its port ("name:port"). Names under
 * "localhost" (RFC 6761: this machine) are reached over plain http, as no certificate can be had
 * for them; every other host keeps the scheme it is given.
 */
public final class Url {

    private final HttpUrl url;

    private Url(HttpUrl url) {
        this.url = url;
    }

    public static Builder builder() {
        return new Builder(new HttpUrl.Builder());
    }

    public static Url of(String url) {
        return new Url(HttpUrl.get(url));
    }

    public Builder newBuilder() {
        return new Builder(url.newBuilder());
    }

    public String host() {
        return url.host();
    }

    public java.net.URL url() {
        return url.url();
    }

    HttpUrl httpUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url.toString();
    }

    static boolean isLoopbackName(String host) {
        return host.equals("localhost") || host.endsWith(".localhost");
    }

    public static final class Builder {

        private final HttpUrl.Builder builder;
        private String scheme;
        private String host;

        private Builder(HttpUrl.Builder builder) {
            this.builder = builder;
        }

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder host(String host) {
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) {
                builder.port(Integer.parseInt(host.substring(colon + 1)));
                host = host.substring(0, colon);
            }
            this.host = host;
            builder.host(host);
            return this;
        }

        public Builder port(int port) {
            builder.port(port);
            return this;
        }

        public Builder addEncodedPathSegment(String segment) {
            builder.addEncodedPathSegment(segment);
            return this;
        }

        public Builder addEncodedPathSegments(String segments) {
            builder.addEncodedPathSegments(segments);
            return this;
        }

        /** A null value gives the bare name, as in "?cors". */
        public Builder addEncodedQueryParameter(String name, String value) {
            builder.addEncodedQueryParameter(name, value);
            return this;
        }

        public Builder addQueryParameter(String name, String value) {
            builder.addQueryParameter(name, value);
            return this;
        }

        public Url build() {
            if (scheme != null) {
                builder.scheme(host != null && isLoopbackName(host) ? "http" : scheme);
            }
            return new Url(builder.build());
        }
    }
}
