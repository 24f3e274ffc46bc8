/*
 * Stand-in for the object-storage server the stratus SDK talks to, and for its OAuth2 token
 * endpoint: a small working server on 127.0.0.1 (JDK HttpServer) that keeps objects in memory.
 * Settings come from resources/properties/stratus.properties in the working directory: the port
 * (stratus.standin.port), the one client it knows (client id, secret and refresh token) and the
 * buckets it holds (the log and mod buckets). Storage calls need a bearer token it issued.
 */
package com.zoho.stratus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

public final class StorageServerStandIn implements AutoCloseable {

    private static final String SETTINGS = "resources/properties/stratus.properties";
    private static final String PREFIX = "com.zoho.log360.stratus.common.";
    private static final String VHS_SUFFIX = ".stratus.localhost";
    private static final long TOKEN_SECONDS = 3600;
    private static final int DEFAULT_MAX_KEYS = 1000;

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, NavigableMap<String, StoredObject>> buckets = new ConcurrentHashMap<>();

    /** One stored object: its bytes and what was sent with them. */
    private static final class StoredObject {
        byte[] content;
        String contentType;
        String cacheControl;
        String userMeta;
        String etag;
        String versionId;
        long lastModified;
        Long expiresAt;
    }

    public StorageServerStandIn(int port, String clientId, String clientSecret, String refreshToken, List<String> bucketNames)
            throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        bucketNames.forEach(name -> buckets.put(name, new ConcurrentSkipListMap<>()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the port, client and buckets of the settings file. */
    public static StorageServerStandIn fromSettings() throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("user.dir"), SETTINGS))) {
            props.load(in);
        }
        return new StorageServerStandIn(Integer.parseInt(props.getProperty("stratus.standin.port", "18100")),
                props.getProperty(PREFIX + "apikey.client.id"), props.getProperty(PREFIX + "apikey.secret"),
                props.getProperty(PREFIX + "refreshtoken"),
                List.of(props.getProperty(PREFIX + "log.bucket"), props.getProperty(PREFIX + "mod.bucket")));
    }

    public static void main(String[] args) throws IOException {
        StorageServerStandIn standIn = fromSettings();
        System.out.println("storage stand-in listening on 127.0.0.1:" + standIn.server.getAddress().getPort()
                + ", buckets " + standIn.buckets.keySet());
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/oauth/v2/token")) {
                token(exchange, query);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("authorization");
            Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                error(exchange, 403, "access_forbidden", "no valid bearer token");
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            if (!host.endsWith(VHS_SUFFIX)) {
                error(exchange, 400, "invalid_operation", "only bucket requests are served");
                return;
            }
            String bucketName = host.substring(0, host.length() - VHS_SUFFIX.length());
            NavigableMap<String, StoredObject> bucket = buckets.get(bucketName);
            if (bucket == null) {
                error(exchange, 404, "bucket_not_found", "bucket " + bucketName + " does not exist");
                return;
            }
            String key = path.length() > 1 ? path.substring(1) : "";
            String method = exchange.getRequestMethod();
            if (key.isEmpty() && "GET".equals(method) && query.containsKey("objects")) {
                list(exchange, bucketName, bucket, query);
            } else if (key.isEmpty()) {
                error(exchange, 400, "invalid_request_parameter", "no object key");
            } else if ("PUT".equals(method)) {
                put(exchange, bucket, key);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                get(exchange, bucket, key, "HEAD".equals(method));
            } else if ("DELETE".equals(method)) {
                if (live(bucket, key) == null) {
                    error(exchange, 404, "key_not_found", "object " + key + " does not exist");
                } else {
                    bucket.remove(key);
                    exchange.sendResponseHeaders(200, -1);
                }
            } else {
                error(exchange, 400, "invalid_operation", method + " is not served");
            }
        }
    }

    private void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!"refresh_token".equals(query.get("grant_type")) || clientId == null
                || !clientId.equals(query.get("client_id")) || !clientSecret.equals(query.get("client_secret"))
                || !refreshToken.equals(query.get("refresh_token"))) {
            json(exchange, 200, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        json(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":" + TOKEN_SECONDS + "}");
    }

    private static StoredObject live(NavigableMap<String, StoredObject> bucket, String key) {
        StoredObject object = bucket.get(key);
        if (object != null && object.expiresAt != null && object.expiresAt < System.currentTimeMillis()) {
            bucket.remove(key, object);
            return null;
        }
        return object;
    }

    private void put(HttpExchange exchange, NavigableMap<String, StoredObject> bucket, String key) throws IOException {
        byte[] content = exchange.getRequestBody().readAllBytes();
        String md5 = md5(content);
        String sentMd5 = exchange.getRequestHeaders().getFirst("content-md5");
        if (sentMd5 != null && !HexFormat.of().formatHex(Base64.getDecoder().decode(sentMd5)).equals(md5)) {
            error(exchange, 400, "checksum_mismatch", "content-md5 does not match the content");
            return;
        }
        if (live(bucket, key) != null && !"true".equals(exchange.getRequestHeaders().getFirst("overwrite"))) {
            error(exchange, 409, "key_already_exists", "object " + key + " already exists");
            return;
        }
        StoredObject object = new StoredObject();
        object.content = content;
        object.contentType = header(exchange, "content-type", "application/octet-stream");
        object.cacheControl = exchange.getRequestHeaders().getFirst("cache-control");
        object.userMeta = exchange.getRequestHeaders().getFirst("x-user-meta");
        object.etag = md5;
        object.versionId = UUID.randomUUID().toString();
        object.lastModified = System.currentTimeMillis();
        String expiresAfter = exchange.getRequestHeaders().getFirst("expires-after");
        object.expiresAt = expiresAfter == null ? null : object.lastModified + Long.parseLong(expiresAfter) * 1000;
        bucket.put(key, object);
        exchange.getResponseHeaders().set("etag", "\"" + md5 + "\"");
        exchange.getResponseHeaders().set("version-id", object.versionId);
        exchange.sendResponseHeaders(200, -1);
    }

    private void get(HttpExchange exchange, NavigableMap<String, StoredObject> bucket, String key, boolean head) throws IOException {
        StoredObject object = live(bucket, key);
        if (object == null) {
            error(exchange, 404, "key_not_found", "object " + key + " does not exist");
            return;
        }
        byte[] content = object.content;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("range");
        if (range != null && range.startsWith("bytes=") && range.contains("-")) {
            String[] bounds = range.substring(6).split("-", 2);
            int from = bounds[0].isEmpty() ? Math.max(0, content.length - Integer.parseInt(bounds[1])) : Integer.parseInt(bounds[0]);
            int to = bounds[0].isEmpty() || bounds[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1]), content.length - 1);
            if (from > to) {
                error(exchange, 416, "invalid_request_parameter", "range " + range + " is outside the object");
                return;
            }
            exchange.getResponseHeaders().set("content-range", "bytes " + from + "-" + to + "/" + content.length);
            content = java.util.Arrays.copyOfRange(content, from, to + 1);
            status = 206;
        }
        var headers = exchange.getResponseHeaders();
        headers.set("content-type", object.contentType);
        headers.set("etag", "\"" + object.etag + "\"");
        headers.set("last-modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.Instant.ofEpochMilli(object.lastModified).atOffset(ZoneOffset.UTC)));
        headers.set("version-id", object.versionId);
        if (object.cacheControl != null) {
            headers.set("cache-control", object.cacheControl);
        }
        if (object.userMeta != null && "true".equals(exchange.getRequestHeaders().getFirst("retrieve-meta"))) {
            headers.set("x-user-meta", object.userMeta);
        }
        if (head) {
            headers.set("content-length", String.valueOf(content.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private void list(HttpExchange exchange, String bucketName, NavigableMap<String, StoredObject> bucket,
                      Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        int maxKeys = query.containsKey("maxKeys") ? Integer.parseInt(query.get("maxKeys")) : DEFAULT_MAX_KEYS;
        String token = query.get("continuationToken");
        String after = token == null ? null : new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.US);
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder contents = new StringBuilder();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (String key : (after == null ? bucket : bucket.tailMap(after, false)).keySet()) {
            StoredObject object = live(bucket, key);
            if (object == null || !key.startsWith(prefix)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            contents.append(count++ == 0 ? "" : ",").append("{\"key\":").append(quote(key))
                    .append(",\"version_id\":").append(quote(object.versionId))
                    .append(",\"size\":").append(object.content.length)
                    .append(",\"etag\":").append(quote(object.etag))
                    .append(",\"last_modified\":").append(quote(dates.format(new Date(object.lastModified))))
                    .append(",\"content_type\":").append(quote(object.contentType))
                    .append(",\"type\":\"file\"}");
            last = key;
        }
        String next = truncated ? Base64.getUrlEncoder().encodeToString(last.getBytes(StandardCharsets.UTF_8)) : null;
        json(exchange, 200, "{\"bucket\":" + quote(bucketName) + ",\"prefix\":" + quote(prefix)
                + ",\"key_count\":" + count + ",\"max_keys\":" + maxKeys + ",\"truncated\":" + truncated
                + ",\"continuation_token\":" + quote(token) + ",\"next_continuation_token\":" + quote(next)
                + ",\"contents\":[" + contents + "]}");
    }

    private static String header(HttpExchange exchange, String name, String fallback) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? fallback : value;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getResponseHeaders().set("x-sts-request-id", UUID.randomUUID().toString());
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        json(exchange, status, "{\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}");
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String md5(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
