package com.zoho.log360.casb.crps.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.SneakyThrows;

public class ProxyHttpRequest<T> {

    private static final int CONCURRENCY = Runtime.getRuntime().availableProcessors();
    private static final int ACQUIRE_TIMEOUT_SECS = 5;
    private static final int CONNECT_TIMEOUT_SECS = 30;
    private static final int REQUEST_TIMEOUT_SECS = 30;

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECS))
            .build();

    // Limits the number of requests in flight at once
    private static final Semaphore SEMAPHORE = new Semaphore(CONCURRENCY);

    private final HttpRequest.Builder requestBuilder;
    private TypeReference<T> responseType;
    private Optional<ResponseValidator<? super T>> validator = Optional.empty();

    private HttpClient client = HTTP_CLIENT;

    public ProxyHttpRequest<T> client(final HttpClient client) {
        this.client = client;
        return this;
    }

    public ProxyHttpRequest() {
        requestBuilder = HttpRequest.newBuilder();
        requestBuilder.timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECS));
    }

    public ProxyHttpRequest<T> uri(final URI uri) {
        requestBuilder.uri(uri);
        return this;
    }

    public ProxyHttpRequest<T> header(final String name, final String value) {
        requestBuilder.header(name, value);
        return this;
    }

    public ProxyHttpRequest<T> method(final HttpMethod httpMethod) {
        requestBuilder.method(httpMethod.name(), HttpRequest.BodyPublishers.noBody());
        return this;
    }

    public ProxyHttpRequest<T> body(final String body) {
        requestBuilder.method(HttpMethod.POST.name(), HttpRequest.BodyPublishers.ofString(body));
        return this;
    }

    public ProxyHttpRequest<T> body(final Object body) {
        return body(body, HttpMethod.POST);
    }

    @SneakyThrows(JsonProcessingException.class)
    public ProxyHttpRequest<T> body(final Object body, final HttpMethod httpMethod) {
        final String jsonString = serialize(body);
        requestBuilder.method(httpMethod.name(), HttpRequest.BodyPublishers.ofString(jsonString));
        return this;
    }

    public ProxyHttpRequest<T> responseType(final TypeReference<T> responseType) {
        this.responseType = responseType;
        return this;
    }

    public ProxyHttpRequest<T> validator(final ResponseValidator<? super T> validator) {
        this.validator = Optional.of(validator);
        return this;
    }

    public ApiResponse<T> send() {
        final HttpResponse<T> response = acquireAndGet(this::sendRequest);
        final HttpResponseStatus statusCode = HttpResponseStatus.valueOf(response.statusCode());
        final ApiResponse<T> apiResponse = new ApiResponse<>(statusCode, response.body());
        validate(apiResponse);
        return apiResponse;
    }

    private HttpResponse<T> sendRequest() {
        final HttpRequest request = requestBuilder.build();
        try {
            return client.send(request, new ObjectMappingBodyHandler<>(responseType));
        } catch (IOException | InterruptedException e) {
            throw new ProxyException(ProxyException.ErrorCode.SERVER_ERROR, "Error sending request: %s".formatted(request.uri()), e);
        }
    }

    private void validate(final ApiResponse<T> apiResponse) {
        validator.ifPresent(v -> v.validate(apiResponse));
    }

    @SneakyThrows(InterruptedException.class)
    private static <U> U acquireAndGet(final Supplier<U> supplier) {
        if (!SEMAPHORE.tryAcquire(ACQUIRE_TIMEOUT_SECS, TimeUnit.SECONDS)) {
            throw new ProxyException(ProxyException.ErrorCode.SERVER_ERROR, "Failed to acquire semaphore in %s %s".formatted(ACQUIRE_TIMEOUT_SECS, TimeUnit.SECONDS));
        }
        try {
            return supplier.get();
        } finally {
            SEMAPHORE.release();
        }
    }

    private static String serialize(final Object body) throws JsonProcessingException {
        return JacksonUtil.getWriter().writeValueAsString(body);
    }

    // Streams the body when an InputStream is requested, otherwise maps the JSON text to the response type
    private static class ObjectMappingBodyHandler<U> implements HttpResponse.BodyHandler<U> {

        private final TypeReference<U> responseType;

        public ObjectMappingBodyHandler(final TypeReference<U> responseType) {
            this.responseType = responseType;
        }

        @Override
        public HttpResponse.BodySubscriber<U> apply(final HttpResponse.ResponseInfo responseInfo) {
            if (InputStream.class.isAssignableFrom(getRawType(responseType.getType()))) {
                return (HttpResponse.BodySubscriber<U>) HttpResponse.BodySubscribers.ofInputStream();
            }
            return HttpResponse.BodySubscribers.mapping(HttpResponse.BodyHandlers.ofString().apply(responseInfo), this::deserialize);
        }

        private static Class<?> getRawType(Type type) {
            while (true) {
                if (type instanceof Class<?> clazz) {
                    return clazz;
                }
                if (type instanceof ParameterizedType pType) {
                    type = pType.getRawType();
                } else {
                    return Object.class;
                }
            }
        }

        @SneakyThrows(JsonProcessingException.class)
        private U deserialize(final String responseStr) {
            return JacksonUtil.getReader().forType(responseType).readValue(responseStr);
        }
    }
}
