/*
 * Wraps a Netty response together with its transaction context and offers chainable status and
 * header edits that change the wrapped response in place. Each mutator returns this, so subclasses
 * can redeclare it with a narrower return type.
 */
package com.zoho.log360.casb.crps.proxy.http;

import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import java.util.Objects;

@Getter
@RequiredArgsConstructor
@Accessors(fluent = true)
public class ProxyResponse implements ProxyMessage {

    private final HttpResponse response;
    private final TransactionContext ctx;
    /**
     * Captured when the wrapper is created, not when the response is sent.
     */
    private final long timestamp = System.currentTimeMillis();;

    public ProxyResponse status(HttpResponseStatus responseStatus) {
        response.setStatus(responseStatus);
        return this;
    }

    public String header(CharSequence name) {
        return response.headers().get(name);
    }

    public String headerOr(CharSequence name, String defaultValue) {
        return Objects.requireNonNullElse(response.headers().get(name), defaultValue);
    }

    /**
     * set replaces all existing values for the name, while headerAdd below appends one more, e.g.
     * a second Set-Cookie.
     */
    public ProxyResponse header(CharSequence name, Object value) {
        response.headers().set(name, value);
        return this;
    }

    public ProxyResponse headerAdd(CharSequence name, Object value) {
        response.headers().add(name, value);
        return this;
    }

    public ProxyResponse closeConnection() {
        header(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        return this;
    }

    /**
     * Subclasses call this after writing a body so the header matches the bytes in the buffer.
     */
    protected void contentLength(int value) {
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, value);
    }

}
