// Starts, in one process, the stand-in servers the MCP gateway (proxy/mcp/MCPStarter) calls: the
// upstream MCP server, the identity provider and the control plane (see each class). Each binds
// 127.0.0.1 on the port the gateway's own settings give it; the control plane's data is
// stubs/data/mcp/controlplane.json. Run from the repo root, after stubs/mcp-certs.sh.
package com.zoho.log360.casb.standin.mcp;

import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public final class McpStandIns {

    static final String SETTINGS_DIR = "resources/properties/";
    static final String DATA = "stubs/data/mcp/controlplane.json";

    private McpStandIns() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = data();
        new UpstreamMcpStandIn(data).start();
        new IdpStandIn(data.getJSONArray("gateways").getJSONObject(0).getString("idp")).start();
        new ControlPlaneStandIn(data).start();
        System.out.println("MCP stand-ins started");
    }

    /** The control plane's data, shared by the stand-ins of one process. */
    public static JSONObject data() throws IOException {
        return new JSONObject(Files.readString(Path.of(DATA)));
    }

    /** The gateway's mcp.properties, ${user.dir} replaced. */
    static Properties gatewaySettings() {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS_DIR + "mcp.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settings.replaceAll((k, v) -> ((String) v).replace("${user.dir}", System.getProperty("user.dir")));
        return settings;
    }

    /** A query string or form body as a map. */
    static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange exchange, int status, Object body) throws IOException {
        reply(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
