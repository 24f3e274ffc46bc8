package com.zoho.stratus.sdk.core.http;

import com.zoho.nebula.requests.Protocol;
import com.zoho.nebula.requests.ProxyConfiguration;
import com.zoho.nebula.requests.SystemPropertyTlsKeyManagersProvider;
import com.zoho.nebula.requests.TlsKeyManagersProvider;
import com.zoho.nebula.requests.TlsTrustManagersProvider;
import com.zoho.stratus.sdk.utils.Validate;

import java.time.Duration;

/**
 * Immutable snapshot of HTTP client settings, created only through Builder. Adding a setting means
 * touching the field list, the constructor, builder(HttpConfigurationOptions) and Builder, or
 * copies will silently drop it.
 */
public final class HttpConfigurationOptions {

    public static final Duration DEFAULT_SOCKET_READ_TIMEOUT = Duration.ofSeconds(30);
    public static final Duration DEFAULT_SOCKET_WRITE_TIMEOUT = Duration.ofSeconds(30);
    public static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(2);
    public static final Duration DEFAULT_CONNECTION_ACQUIRE_TIMEOUT = Duration.ofSeconds(10);
    public static final Duration DEFAULT_CONNECTION_MAX_IDLE_TIMEOUT = Duration.ofSeconds(60);
    public static final Duration DEFAULT_CONNECTION_TIME_TO_LIVE = Duration.ZERO;
    /**
     * Boxed, but each Boolean default is unboxed into a primitive builder field, so it must never
     * be null or class initialisation fails.
     */
    public static final Boolean DEFAULT_REAP_IDLE_CONNECTIONS = true;
    public static final int DEFAULT_MAX_CONNECTIONS = 50;
    public static final int DEFAULT_MAX_CONNECTION_ACQUIRES = 10_000;
    public static final Boolean DEFAULT_TCP_KEEP_ALIVE = true;
    public static final Duration DEFAULT_TCP_KEEP_ALIVE_DURATION = Duration.ofSeconds(30);
    public static final Boolean DEFAULT_TRUST_ALL_CERTIFICATES = false;
    public static final Protocol DEFAULT_PROTOCOL = Protocol.HTTP1_1;
    /**
     * Null by default, so getTlsTrustManagersProvider() returns null unless a provider was set;
     * consumers must handle that.
     */
    public static final TlsTrustManagersProvider DEFAULT_TLS_TRUST_MANAGERS_PROVIDER = null;
    /**
     * Created once when the class loads and shared by every builder that keeps the default.
     */
    public static final TlsKeyManagersProvider DEFAULT_TLS_KEY_MANAGERS_PROVIDER = SystemPropertyTlsKeyManagersProvider.create();


    private final Duration socketReadTimeout;
    private final Duration socketWriteTimeout;
    private final Duration connectionTimeout;
    private final Duration connectionAcquireTimeout;
    private final Duration connectionMaxIdleTimeout;
    private final Duration connectionTimeToLive;
    private final boolean reapIdleConnections;
    private final int maxConnections;
    private final int maxConnectionAcquires;

    private final boolean tcpKeepAlive;
    private final Duration tcpKeepAliveDuration;
    private final boolean trustAllCertificates;
    private final Protocol protocol;
    private final TlsTrustManagersProvider tlsTrustManagersProvider;
    private final TlsKeyManagersProvider tlsKeyManagersProvider;


    /**
     * No default: stays null unless withProxyConfiguration was called.
     */
    private final ProxyConfiguration proxyConfiguration;

    /**
     * Values are copied as they are with no checks here. The only checks are in
     * withTcpKeepAliveDuration and withProxyConfiguration, so null durations or zero and negative
     * counts reach the built object.
     */
    private HttpConfigurationOptions(Builder builder) {
        this.socketReadTimeout = builder.socketReadTimeout;
        this.socketWriteTimeout = builder.socketWriteTimeout;
        this.connectionTimeout = builder.connectionTimeout;
        this.connectionAcquireTimeout = builder.connectionAcquireTimeout;
        this.connectionMaxIdleTimeout = builder.connectionMaxIdleTimeout;
        this.connectionTimeToLive = builder.connectionTimeToLive;
        this.reapIdleConnections = builder.reapIdleConnections;
        this.maxConnections = builder.maxConnections;
        this.maxConnectionAcquires = builder.maxConnectionAcquires;
        this.tcpKeepAlive = builder.tcpKeepAlive;
        this.tcpKeepAliveDuration = builder.tcpKeepAliveDuration;
        this.trustAllCertificates = builder.trustAllCertificates;
        this.protocol = builder.protocol;
        this.tlsTrustManagersProvider = builder.tlsTrustManagersProvider;
        this.tlsKeyManagersProvider = builder.tlsKeyManagersProvider;

        this.proxyConfiguration = builder.proxyConfiguration;
    }

    public Duration getSocketReadTimeout() {
        return socketReadTimeout;
    }

    public Duration getSocketWriteTimeout() {
        return socketWriteTimeout;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public Duration getConnectionAcquireTimeout() {
        return connectionAcquireTimeout;
    }

    public Duration getConnectionMaxIdleTimeout() {
        return connectionMaxIdleTimeout;
    }

    public Duration getConnectionTimeToLive() {
        return connectionTimeToLive;
    }

    public boolean getReapIdleConnections() {
        return reapIdleConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getMaxConnectionAcquires() {
        return maxConnectionAcquires;
    }

    public boolean getTcpKeepAlive() {
        return tcpKeepAlive;
    }

    public Duration getTcpKeepAliveDuration() {
        return tcpKeepAliveDuration;
    }

    public boolean getTrustAllCertificates() {
        return trustAllCertificates;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public TlsTrustManagersProvider getTlsTrustManagersProvider() {
        return tlsTrustManagersProvider;
    }

    public TlsKeyManagersProvider getTlsKeyManagersProvider() {
        return tlsKeyManagersProvider;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }


    public static Builder builder() {
        return new HttpConfigurationOptions.Builder();
    }

    /**
     * Starts a builder pre-filled from an existing instance, so callers can change a few settings
     * and keep the rest. The source instance is not modified.
     */
    public static Builder builder(HttpConfigurationOptions httpConfigurationOptions) {
        Builder builder = new Builder();
        builder.socketReadTimeout = httpConfigurationOptions.getSocketReadTimeout();
        builder.socketWriteTimeout = httpConfigurationOptions.getSocketWriteTimeout();
        builder.connectionTimeout = httpConfigurationOptions.getConnectionTimeout();
        builder.connectionAcquireTimeout = httpConfigurationOptions.getConnectionAcquireTimeout();
        builder.connectionMaxIdleTimeout = httpConfigurationOptions.getConnectionMaxIdleTimeout();
        builder.connectionTimeToLive = httpConfigurationOptions.getConnectionTimeToLive();
        builder.reapIdleConnections = httpConfigurationOptions.getReapIdleConnections();
        builder.maxConnections = httpConfigurationOptions.getMaxConnections();
        builder.maxConnectionAcquires = httpConfigurationOptions.getMaxConnectionAcquires();
        builder.tcpKeepAlive = httpConfigurationOptions.getTcpKeepAlive();
        builder.tcpKeepAliveDuration = httpConfigurationOptions.getTcpKeepAliveDuration();
        builder.trustAllCertificates = httpConfigurationOptions.getTrustAllCertificates();
        builder.protocol = httpConfigurationOptions.getProtocol();
        builder.tlsTrustManagersProvider = httpConfigurationOptions.getTlsTrustManagersProvider();
        builder.tlsKeyManagersProvider = httpConfigurationOptions.getTlsKeyManagersProvider();
        // Reads the field directly; this is the same value getProxyConfiguration() returns.
        builder.proxyConfiguration = httpConfigurationOptions.proxyConfiguration;
        return builder;
    }

    /**
     * Mutable and unsynchronized. Every field starts at its DEFAULT_ constant, and each setter
     * overwrites it and returns this for chaining.
     */
    public static final class Builder {

        private Duration socketReadTimeout = DEFAULT_SOCKET_READ_TIMEOUT;
        private Duration socketWriteTimeout = DEFAULT_SOCKET_WRITE_TIMEOUT;
        private Duration connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        private Duration connectionAcquireTimeout = DEFAULT_CONNECTION_ACQUIRE_TIMEOUT;
        private Duration connectionMaxIdleTimeout = DEFAULT_CONNECTION_MAX_IDLE_TIMEOUT;
        private Duration connectionTimeToLive = DEFAULT_CONNECTION_TIME_TO_LIVE;
        private boolean reapIdleConnections = DEFAULT_REAP_IDLE_CONNECTIONS;
        private int maxConnections = DEFAULT_MAX_CONNECTIONS;
        private int maxConnectionAcquires = DEFAULT_MAX_CONNECTION_ACQUIRES;
        private boolean tcpKeepAlive = DEFAULT_TCP_KEEP_ALIVE;
        private Duration tcpKeepAliveDuration = DEFAULT_TCP_KEEP_ALIVE_DURATION;
        private boolean trustAllCertificates = DEFAULT_TRUST_ALL_CERTIFICATES;
        private Protocol protocol = DEFAULT_PROTOCOL;
        private TlsTrustManagersProvider tlsTrustManagersProvider = DEFAULT_TLS_TRUST_MANAGERS_PROVIDER;
        private TlsKeyManagersProvider tlsKeyManagersProvider = DEFAULT_TLS_KEY_MANAGERS_PROVIDER;

        private ProxyConfiguration proxyConfiguration;

        /**
         * Private, so instances come only from the two static builder() methods.
         */
        private Builder() {
        }

        /**
         * Amount of time to wait for data to be transfered over an established,
         * open connection before timeout occurs.
         * Defaults to 30 seconds.
         *
         * @param socketReadTimeout timeout duration
         * @return This object for method chaining.
         */
        public Builder withSocketReadTimeout(Duration socketReadTimeout) {
            this.socketReadTimeout = socketReadTimeout;
            return this;
        }

        /**
         * Amount of time to wait for data to be transfered over an established,
         * open connection before timeout occurs.
         * Defaults to 30 seconds.
         *
         * @param socketWriteTimeout timeout duration
         * @return This object for method chaining.
         */
        public Builder withSocketWriteTimeout(Duration socketWriteTimeout) {
            this.socketWriteTimeout = socketWriteTimeout;
            return this;
        }

        /**
         * The amount of time to wait when initially establishing a connection
         * before giving up and timing out.
         * Defaults to 2 seconds.
         *
         * @param connectionTimeout timeout duration
         * @return This object for method chaining.
         */
        public Builder withConnectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * The maximum amount of time to wait when acquiring a connection from the pool
         * before giving up and timing out.
         *
         * @param connectionAcquireTimeout timeout duration
         * @return This object for method chaining.
         */
        public Builder withConnectionAcquireTimeout(Duration connectionAcquireTimeout) {
            this.connectionAcquireTimeout = connectionAcquireTimeout;
            return this;
        }

        /**
         * The idle timeout for connections. The pool will close connections, which has had no
         * activity within the timeout.
         * Defaults to 60 seconds.
         *
         * @param connectionMaxIdleTimeout timeout duration
         * @return This object for method chaining.
         */
        public Builder withConnectionMaxIdleTimeout(Duration connectionMaxIdleTimeout) {
            this.connectionMaxIdleTimeout = connectionMaxIdleTimeout;
            return this;
        }

        /**
         * The time to live for connections in the pool. After this duration, the
         * pool will close the connection regardless of usage.
         * Defaults to {@link Duration#ZERO}.
         *
         * @param connectionTimeToLive time to live for the connection
         * @return This object for method chaining.
         */
        public Builder withConnectionTimeToLive(Duration connectionTimeToLive) {
            this.connectionTimeToLive = connectionTimeToLive;
            return this;
        }

        /**
         * Whether the pool will close connections, which has had no activity within the
         * timeout period specified by {@link Builder#withConnectionMaxIdleTimeout(Duration)}
         * Defaults to true.
         *
         * @param reapIdleConnections reap idle connections
         * @return This object for method chaining.
         */
        public Builder withReapIdleConnections(boolean reapIdleConnections) {
            this.reapIdleConnections = reapIdleConnections;
            return this;
        }

        /**
         * The maximum number of connections allowed in the connection pool.
         * Defaults to 50.
         *
         * @param maxConnections The maximum number of connections allowed in the connection pool.
         * @return This object for method chaining.
         */
        public Builder withMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        /**
         * The maximum queued requests to acquire a connection, Defaults to 10_000.
         *
         * @param maxConnectionAcquires The maximum queued requests to acquire a connection.
         * @return This object for method chaining.
         */
        public Builder withMaxConnectionAcquires(int maxConnectionAcquires) {
            this.maxConnectionAcquires = maxConnectionAcquires;
            return this;
        }

        /**
         * Enable TCP keepalive on a socket.
         *
         * @param tcpKeepAlive keep-alive enabled
         * @return This object for method chaining.
         */
        public Builder withTcpKeepAlive(boolean tcpKeepAlive) {
            this.tcpKeepAlive = tcpKeepAlive;
            return this;
        }

        /**
         * Specifies the duration that the TCP connection should be idle before sending the first keep-alive probe.
         * Zero or negative durations are ignored.
         * Defaults to 30 seconds.
         *
         * @param tcpKeepAliveDuration keep alive duration for tcp connections
         * @return This object for method chaining.
         */
        public Builder withTcpKeepAliveDuration(Duration tcpKeepAliveDuration) {
            // Zero or negative input leaves the current value unchanged instead of resetting it.
            // For example, withTcpKeepAliveDuration(Duration.ZERO) on a fresh builder keeps 30
            // seconds, and on a copied builder it keeps the copied value. A null argument fails on
            // isNegative().
            if (tcpKeepAliveDuration.isNegative() || tcpKeepAliveDuration.isZero()) {
                return this;
            }
            // Only a strictly positive duration gets this far.
            this.tcpKeepAliveDuration = tcpKeepAliveDuration;
            return this;
        }

        public Builder withTrustAllCertificates(boolean trustAllCertificates) {
            this.trustAllCertificates = trustAllCertificates;
            return this;
        }

        /**
         * Not checked, so a null protocol is stored as given.
         */
        public Builder withProtocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        /**
         * @param tlsTrustManagersProvider The TLS trust managers provider.
         * @return This object for method chaining.
         */
        public Builder withTlsTrustManagersProvider(TlsTrustManagersProvider tlsTrustManagersProvider) {
            this.tlsTrustManagersProvider = tlsTrustManagersProvider;
            return this;
        }

        public Builder withTlsKeyManagersProvider(TlsKeyManagersProvider tlsKeyManagersProvider) {
            this.tlsKeyManagersProvider = tlsKeyManagersProvider;
            return this;
        }

        /**
         * Configure the HTTP proxy the client should use.
         *
         * @param proxyConfiguration proxy configuration
         * @return This object for method chaining.
         */
        public Builder withProxyConfiguration(ProxyConfiguration proxyConfiguration) {
            // Unlike the other setters, this one passes its argument through Validate.paramNotNull
            // before storing it.
            this.proxyConfiguration = Validate.paramNotNull(proxyConfiguration,
                    "'ProxyConfiguration'");
            return this;
        }

        /**
         * Each call makes a new instance from the current builder values. Later setter calls do
         * not change instances that were already built.
         */
        public HttpConfigurationOptions build() {
            return new HttpConfigurationOptions(this);
        }
    }
}
