// Shared part of the stand-in servers the proxy (crps Starter) calls: ControllerStandIn, IPServiceStandIn and
// ThreatFeedStandIn. Each is a JDK HttpServer bound to 127.0.0.1 on the port of the URL the proxy's settings give
// it; it reads the proxy's settings files (resources/properties, ${name} taken from vars.properties) and its own
// inputs named in resources/properties/crps-standins.properties. Its static helpers serve the MCP stand-ins too.
package com.zoho.log360.casb.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class StandInServer {

    public static final String SETTINGS_DIR = "resources/properties/";

    interface Handler {
        void handle(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    private final HttpServer server;

    StandInServer(String url) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
    }

    void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                handler.handle(exchange, query(exchange.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A settings file of the proxy or of the stand-ins, with ${name} replaced from vars.properties. */
    static Properties settings(String fileName) {
        Properties vars = load(SETTINGS_DIR + "vars.properties");
        Properties settings = load(SETTINGS_DIR + fileName);
        settings.replaceAll((k, v) -> {
            String value = (String) v;
            for (String name : vars.stringPropertyNames()) {
                value = value.replace("${" + name + "}", vars.getProperty(name));
            }
            return value;
        });
        return settings;
    }

    public static Properties load(String file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /** A query string or form body as a map. */
    public static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    public static void json(HttpExchange exchange, int status, Object body) throws IOException {
        reply(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
