/*
 * Immutable snapshot of an execution up to the sending of the request. copy seeds a fresh builder
 * with all three fields, lets the caller's modifier change some of them, and builds a new context.
 * The original stays as it was, so each interceptor in the chain works on a stable view.
 */
package com.zoho.stratus.sdk.core.http.interceptor;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.http.RequestBody;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * What the interceptors see of an execution up to the sending of the request: the request model,
 * then the HTTP request and its body. Immutable; copy() gives a changed one.
 */
public final class InterceptorContext implements Context.ModifyHttpRequest {

    private final SdkRequest request;
    private final Request httpRequest;
    private final RequestBody requestBody;

    private InterceptorContext(Builder builder) {
        this.request = builder.request;
        this.httpRequest = builder.httpRequest;
        this.requestBody = builder.requestBody;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * For example, copy(b -> b.request(r)) gives a context with request r and the same HTTP
     * request and body as this one.
     */
    public InterceptorContext copy(Consumer<Builder> modifier) {
        Builder builder = new Builder();
        builder.request = request;
        builder.httpRequest = httpRequest;
        builder.requestBody = requestBody;
        modifier.accept(builder);
        return builder.build();
    }

    @Override
    public SdkRequest request() {
        return request;
    }

    @Override
    public Request httpRequest() {
        return httpRequest;
    }

    @Override
    public Optional<RequestBody> requestBody() {
        // A null body shows as empty, which is how interceptors such as the MD5 one tell that
        // there is no body.
        return Optional.ofNullable(requestBody);
    }

    /**
     * copy sets its fields directly, and its constructor is private, so builder() and copy() are
     * the only ways to get one.
     */
    public static final class Builder {

        private SdkRequest request;
        private Request httpRequest;
        private RequestBody requestBody;

        private Builder() {
        }

        public Builder request(SdkRequest request) {
            this.request = request;
            return this;
        }

        public Builder httpRequest(Request httpRequest) {
            this.httpRequest = httpRequest;
            return this;
        }

        public Builder requestBody(RequestBody requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public InterceptorContext build() {
            return new InterceptorContext(this);
        }
    }
}
