/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import com.zoho.nebula.requests.utils.AttributeMap;

import java.time.Duration;

/** The client options, as keys of the AttributeMap given to HttpClient.Builder.buildWithDefaults. */
public final class HttpConfigurationOption<T> extends AttributeMap.Key<T> {

    public static final HttpConfigurationOption<Duration> READ_TIMEOUT = new HttpConfigurationOption<>(Duration.class);
    public static final HttpConfigurationOption<Duration> WRITE_TIMEOUT = new HttpConfigurationOption<>(Duration.class);
    public static final HttpConfigurationOption<Duration> CONNECTION_TIMEOUT = new HttpConfigurationOption<>(Duration.class);
    public static final HttpConfigurationOption<Duration> CONNECTION_ACQUIRE_TIMEOUT = new HttpConfigurationOption<>(Duration.class);
    public static final HttpConfigurationOption<Duration> CONNECTION_MAX_IDLE_TIMEOUT = new HttpConfigurationOption<>(Duration.class);
    public static final HttpConfigurationOption<Duration> CONNECTION_TIME_TO_LIVE = new HttpConfigurationOption<>(Duration.class);
    public static final HttpConfigurationOption<Integer> MAX_CONNECTIONS = new HttpConfigurationOption<>(Integer.class);
    public static final HttpConfigurationOption<Protocol> PROTOCOL = new HttpConfigurationOption<>(Protocol.class);
    public static final HttpConfigurationOption<Integer> MAX_PENDING_CONNECTION_ACQUIRES = new HttpConfigurationOption<>(Integer.class);
    public static final HttpConfigurationOption<Boolean> REAP_IDLE_CONNECTIONS = new HttpConfigurationOption<>(Boolean.class);
    public static final HttpConfigurationOption<Boolean> TCP_KEEPALIVE = new HttpConfigurationOption<>(Boolean.class);
    public static final HttpConfigurationOption<Duration> TCP_KEEPALIVE_DURATION = new HttpConfigurationOption<>(Duration.class);
    public static final HttpConfigurationOption<TlsKeyManagersProvider> TLS_KEY_MANAGERS_PROVIDER = new HttpConfigurationOption<>(TlsKeyManagersProvider.class);
    public static final HttpConfigurationOption<Boolean> TRUST_ALL_CERTIFICATES = new HttpConfigurationOption<>(Boolean.class);
    public static final HttpConfigurationOption<TlsTrustManagersProvider> TLS_TRUST_MANAGERS_PROVIDER = new HttpConfigurationOption<>(TlsTrustManagersProvider.class);

    private HttpConfigurationOption(Class<T> valueType) {
        super(valueType);
    }
}
