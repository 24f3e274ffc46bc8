/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import com.zoho.nebula.requests.utils.AttributeMap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jdk.net.ExtendedSocketOptions;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okio.BufferedSink;

/**
 * The HttpClient implementation registered in META-INF/services: requests go through OkHttp.
 * The options map onto OkHttp's builder (timeouts, protocols, TLS, proxy), its connection pool
 * and dispatcher (max connections, idle timeout, reaping) and a socket factory (TCP keep-alive).
 * OkHttp has no bounded wait for a pooled connection nor a connection lifetime, so
 * CONNECTION_ACQUIRE_TIMEOUT, MAX_PENDING_CONNECTION_ACQUIRES and CONNECTION_TIME_TO_LIVE have no effect.
 */
public final class OkHttpClientProvider implements HttpClientProvider {

    /** Names under "localhost" (RFC 6761) are this machine; the rest go to the system resolver. */
    private static final Dns DNS = host -> Url.isLoopbackName(host)
            ? Collections.singletonList(InetAddress.getLoopbackAddress()) : Dns.SYSTEM.lookup(host);

    @Override
    public HttpClient.Builder<?> createHttpClientBuilder() {
        return new Builder();
    }

    static final class Builder implements HttpClient.Builder<Builder> {

        private ProxyConfiguration proxyConfiguration;

        @Override
        public Builder proxyConfiguration(ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
            return this;
        }

        @Override
        public HttpClient build() {
            return buildWithDefaults(AttributeMap.builder().build());
        }

        @Override
        public HttpClient buildWithDefaults(AttributeMap options) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder().dns(DNS);
            Duration timeout;
            if ((timeout = options.get(HttpConfigurationOption.READ_TIMEOUT)) != null) {
                builder.readTimeout(timeout);
            }
            if ((timeout = options.get(HttpConfigurationOption.WRITE_TIMEOUT)) != null) {
                builder.writeTimeout(timeout);
            }
            if ((timeout = options.get(HttpConfigurationOption.CONNECTION_TIMEOUT)) != null) {
                builder.connectTimeout(timeout);
            }
            Integer maxConnections = options.get(HttpConfigurationOption.MAX_CONNECTIONS);
            Duration maxIdle = options.get(HttpConfigurationOption.CONNECTION_MAX_IDLE_TIMEOUT);
            boolean reap = !Boolean.FALSE.equals(options.get(HttpConfigurationOption.REAP_IDLE_CONNECTIONS));
            long keepAliveMillis = !reap ? Long.MAX_VALUE : maxIdle != null ? maxIdle.toMillis() : TimeUnit.MINUTES.toMillis(5);
            builder.connectionPool(new ConnectionPool(maxConnections != null ? maxConnections : 5, keepAliveMillis, TimeUnit.MILLISECONDS));
            if (maxConnections != null) {
                Dispatcher dispatcher = new Dispatcher();
                dispatcher.setMaxRequests(maxConnections);
                dispatcher.setMaxRequestsPerHost(maxConnections);
                builder.dispatcher(dispatcher);
            }
            builder.protocols(options.get(HttpConfigurationOption.PROTOCOL) == Protocol.HTTP2
                    ? List.of(okhttp3.Protocol.HTTP_2, okhttp3.Protocol.HTTP_1_1) : List.of(okhttp3.Protocol.HTTP_1_1));
            if (Boolean.TRUE.equals(options.get(HttpConfigurationOption.TCP_KEEPALIVE))) {
                builder.socketFactory(new KeepAliveSocketFactory(options.get(HttpConfigurationOption.TCP_KEEPALIVE_DURATION)));
            }
            configureTls(builder, options);
            if (proxyConfiguration != null) {
                builder.proxy(new Proxy(Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved(proxyConfiguration.host(), proxyConfiguration.port())));
            }
            return new Client(builder.build());
        }

        private static void configureTls(OkHttpClient.Builder builder, AttributeMap options) {
            TlsKeyManagersProvider keyProvider = options.get(HttpConfigurationOption.TLS_KEY_MANAGERS_PROVIDER);
            TlsTrustManagersProvider trustProvider = options.get(HttpConfigurationOption.TLS_TRUST_MANAGERS_PROVIDER);
            boolean trustAll = Boolean.TRUE.equals(options.get(HttpConfigurationOption.TRUST_ALL_CERTIFICATES));
            KeyManager[] keyManagers = keyProvider == null ? null : keyProvider.keyManagers();
            if (keyManagers == null && trustProvider == null && !trustAll) {
                return;
            }
            try {
                X509TrustManager trustManager;
                if (trustAll) {
                    trustManager = new TrustAllManager();
                    builder.hostnameVerifier((host, session) -> true);
                } else {
                    TrustManager[] trustManagers = trustProvider != null ? trustProvider.trustManagers() : defaultTrustManagers();
                    trustManager = (X509TrustManager) java.util.Arrays.stream(trustManagers)
                            .filter(X509TrustManager.class::isInstance).findFirst()
                            .orElseThrow(() -> new IllegalStateException("no X509TrustManager"));
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, new TrustManager[] {trustManager}, null);
                builder.sslSocketFactory(context.getSocketFactory(), trustManager);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("unable to set up TLS", e);
            }
        }

        private static TrustManager[] defaultTrustManagers() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        }
    }

    static final class Client implements HttpClient {

        private final OkHttpClient client;

        Client(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public Call prepareRequest(Request request) {
            return () -> execute(request);
        }

        private Response execute(Request request) {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url().httpUrl());
            request.headers().forEach((name, values) -> values.forEach(value -> builder.addHeader(name, value)));
            builder.method(request.method().name(), body(request));
            try {
                okhttp3.Response response = client.newCall(builder.build()).execute();
                return new Response(response.code(), response.headers().toMultimap(),
                        response.body() == null ? null : AbortableInputStream.create(response.body().byteStream()));
            } catch (IOException e) {
                throw new RequestsException("request to " + request.host() + " failed: " + e.getMessage(), e);
            }
        }

        /** The body reports its length from the request's content-length header, else it is sent chunked. */
        private static okhttp3.RequestBody body(Request request) {
            String method = request.method().name();
            if (!okhttp3.internal.http.HttpMethod.permitsRequestBody(method)) {
                return null;
            }
            RequestBodyContent content = request.requestBody().orElse(null);
            if (content == null) {
                return okhttp3.internal.http.HttpMethod.requiresRequestBody(method) ? okhttp3.RequestBody.create(new byte[0]) : null;
            }
            long length = request.firstMatchingHeader("content-length").map(Long::parseLong).orElse(-1L);
            return new okhttp3.RequestBody() {
                @Override
                public MediaType contentType() {
                    return null;
                }

                @Override
                public long contentLength() {
                    return length;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    OutputStream out = sink.outputStream();
                    content.writeTo(new java.io.FilterOutputStream(out) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            out.write(b, off, len);
                        }

                        @Override
                        public void close() throws IOException {
                            flush();
                        }
                    });
                }
            };
        }

        @Override
        public void close() {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /** Opens sockets with TCP keep-alive on, and its idle time when given. */
    private static final class KeepAliveSocketFactory extends SocketFactory {

        private final SocketFactory delegate = SocketFactory.getDefault();
        private final Duration idle;

        KeepAliveSocketFactory(Duration idle) {
            this.idle = idle;
        }

        private Socket configure(Socket socket) throws IOException {
            socket.setKeepAlive(true);
            if (idle != null && socket.supportedOptions().contains(ExtendedSocketOptions.TCP_KEEPIDLE)) {
                socket.setOption(ExtendedSocketOptions.TCP_KEEPIDLE, (int) Math.max(1, idle.toSeconds()));
            }
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return configure(delegate.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return configure(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return configure(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return configure(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return configure(delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    /** Accepts every server certificate (the TRUST_ALL_CERTIFICATES option). */
    private static final class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
