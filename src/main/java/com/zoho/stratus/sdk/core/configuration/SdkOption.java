/*
 * Declares the shared keys under which global SDK settings are stored in a Configuration: extra
 * headers, retry strategy, backoff, interceptors, HTTP client, user agent, signer, JSON processor
 * and executor. Keys whose values have a plain class use the class constructor. The map and list
 * keys use the UnsafeValueType constructor because a parameterized type has no class literal.
 */
package com.zoho.stratus.sdk.core.configuration;

import com.zoho.nebula.requests.HttpClient;
import com.zoho.nebula.requests.utils.AttributeMap;
import com.zoho.stratus.sdk.core.http.interceptor.Interceptor;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.retry.backoff.Backoff;
import com.zoho.stratus.sdk.core.retry.strategy.RetryStrategy;
import com.zoho.stratus.sdk.core.signer.Signer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Possible Global configuration that can be changed
 */
public class SdkOption<T> extends Option<T> {

    /**
     * Header names map to lists of values, and the raw Map class is passed because Map<String,
     * List<String>> cannot be written as a class literal.
     */
    public static final SdkOption<Map<String, List<String>>> ADDITIONAL_HTTP_HEADERS =
            new SdkOption<>(new AttributeMap.Key.UnsafeValueType(Map.class));

    public static final SdkOption<RetryStrategy> RETRY_STRATEGY = new SdkOption<>(RetryStrategy.class);

    public static final SdkOption<Backoff> BACKOFF = new SdkOption<>(Backoff.class);

    /**
     * Uses the raw List class for the same reason as the headers key.
     */
    public static final SdkOption<List<Interceptor>> EXECUTION_INTERCEPTORS = new SdkOption<>(new AttributeMap.Key.UnsafeValueType(List.class));

    public static final SdkOption<HttpClient> HTTP_CLIENT = new SdkOption<>(HttpClient.class);

    public static final SdkOption<String> USER_AGENT = new SdkOption<>(String.class);

    public static final SdkOption<Signer> SIGNER = new SdkOption<>(Signer.class);

    public static final SdkOption<Json> JSON_PROCESSOR = new SdkOption<>(Json.class);

    public static final SdkOption<ExecutorService> EXECUTOR_SERVICE = new SdkOption<>(ExecutorService.class);

    /**
     * Both constructors are protected, so new keys come only from these constants or from
     * subclasses.
     */
    protected SdkOption(Class<T> valueClass) {
        super(valueClass);
    }

    protected SdkOption(AttributeMap.Key.UnsafeValueType valueClass) {
        super(valueClass);
    }
}
