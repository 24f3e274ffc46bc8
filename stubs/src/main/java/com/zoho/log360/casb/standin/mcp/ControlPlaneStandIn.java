// Stands in for the control plane of the MCP gateway (the app server that commands the gateways;
// not rebuilt). Over HTTPS on 127.0.0.1 (HTTP/1.1, which the gateway's HTTP/2 client falls back to
// without ALPN), at the port of the SecureGatewayControl connector of the gateway's server.xml, it
// asks the API's callers for a client certificate of the local CA and the gateway's token
// (conf/certificates, mcp.properties) and serves, from stubs/data/mcp/controlplane.json: the
// gateway catalog, whose servers' tools, resources and prompts it asks of the servers themselves;
// access and DLP policies by id; per-user upstream tokens, with a sign-in path that gives the user a
// token. It keeps the gzip NDJSON audit batches it is sent (run/mcp-audit.ndjson). The edition is
// never registered: the gateway stays unlicensed.
package com.zoho.log360.casb.standin.mcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.log360.casb.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlPlaneStandIn {

    static final String CERTIFICATES = "conf/certificates/";
    static final String AUDIT_FILE = "run/mcp-audit.ndjson";
    static final String SIGN_IN_PATH = "/mcp/connect";

    private final JSONObject data;
    private final String authToken;
    private final HttpsServer server;
    private final HttpClient client = HttpClient.newHttpClient();
    private final List<String> auditLines = Collections.synchronizedList(new ArrayList<>());

    public ControlPlaneStandIn(JSONObject data) throws Exception {
        this.data = data;
        Properties settings = McpStandIns.gatewaySettings();
        authToken = settings.getProperty("com.zoho.mesai.mcp.authToken");
        String port = XPathFactory.newInstance().newXPath().evaluate("//Connector[@name='SecureGatewayControl']/@port",
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(settings.getProperty("com.zoho.mesai.mcp.appserver.serverXmlPath"))));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())), 0);
        SSLContext tls = tls();
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setWantClientAuth(true); // asked of the API below; the sign-in page is for a browser
                params.setSSLParameters(ssl);
            }
        });
        api(settings.getProperty("com.zoho.mesai.mcp.endpoint.gatewayToolCatalog"), (exchange, query) ->
                new JSONObject().put("gateways", catalog()).put("idps", data.getJSONObject("idps"))
                        .put("isRegisteredEdition", false));
        api(settings.getProperty("com.zoho.mesai.mcp.endpoint.accessPolicy"), (exchange, query) ->
                data.getJSONObject("accessPolicies").opt(query.get("policy_id")));
        api(settings.getProperty("com.zoho.mesai.mcp.endpoint.dlpPolicy"), (exchange, query) ->
                data.getJSONObject("dlpPolicies").opt(query.get("policy_id")));
        api(settings.getProperty("com.zoho.mesai.mcp.endpoint.userToken"), (exchange, query) -> {
            String token = userTokens(query.get("serverId")).optString(query.get("sub"), null);
            return new JSONObject().put("token", token == null ? JSONObject.NULL : token)
                    .put("loginPath", token != null ? JSONObject.NULL : SIGN_IN_PATH + "?serverId="
                            + URLEncoder.encode(query.get("serverId"), StandardCharsets.UTF_8)
                            + "&sub=" + URLEncoder.encode(query.get("sub"), StandardCharsets.UTF_8));
        });
        api(settings.getProperty("com.zoho.mesai.mcp.endpoint.auditLogUpload"), (exchange, query) -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            String ndjson = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            List<String> lines = ndjson.lines().filter(line -> !line.isBlank()).toList();
            auditLines.addAll(lines);
            Files.createDirectories(Path.of(AUDIT_FILE).getParent());
            Files.writeString(Path.of(AUDIT_FILE), ndjson.endsWith("\n") ? ndjson : ndjson + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return new JSONObject().put("received", lines.size());
        });
        // Where a user signs in to a per-user server: gives the user a token for it.
        server.createContext(SIGN_IN_PATH, exchange -> {
            try (exchange) {
                Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
                synchronized (data) {
                    userTokens(query.get("serverId")).put(query.get("sub"), "ut-" + UUID.randomUUID());
                }
                StandInServer.reply(exchange, 200, "text/plain", ("Connected " + query.get("sub") + " to "
                        + query.get("serverId") + "\n").getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The NDJSON lines of the audit batches received so far. */
    public List<String> auditLines() {
        return List.copyOf(auditLines);
    }

    interface Api {
        Object answer(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    /** An API path: client certificate and token required; the answer goes under "data". */
    private void api(String path, Api api) {
        server.createContext(path, exchange -> {
            try (exchange) {
                try {
                    ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                } catch (IOException e) {
                    StandInServer.json(exchange, 403, new JSONObject().put("message", "client certificate required"));
                    return;
                }
                if (!authToken.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    StandInServer.json(exchange, 401, new JSONObject().put("message", "invalid instance token"));
                    return;
                }
                Object answer = api.answer(exchange, StandInServer.query(exchange.getRequestURI().getRawQuery()));
                StandInServer.json(exchange, 200, new JSONObject().put("data", answer == null ? JSONObject.NULL : answer));
            } catch (Exception e) {
                StandInServer.json(exchange, 500, new JSONObject().put("message", String.valueOf(e)));
            }
        });
    }

    private JSONObject userTokens(String serverId) {
        synchronized (data) {
            JSONObject all = data.optJSONObject("userTokens");
            if (all == null) {
                data.put("userTokens", all = new JSONObject());
            }
            JSONObject tokens = all.optJSONObject(serverId);
            if (tokens == null) {
                all.put(serverId, tokens = new JSONObject());
            }
            return tokens;
        }
    }

    /** The gateways, each server with the tools, resources and prompts it lists now. */
    private JSONArray catalog() throws Exception {
        JSONArray gateways = new JSONArray(data.getJSONArray("gateways").toString());
        for (Object gateway : gateways) {
            for (Object entry : ((JSONObject) gateway).getJSONArray("servers")) {
                JSONObject server = (JSONObject) entry;
                String prefix = server.optString("slug", server.getString("id"));
                // The list calls follow initialize directly. The notifications/initialized
                // message, which the MCP lifecycle has the client send after initialize, is never
                // sent.
                HttpResponse<String> init = call(server, null, "initialize", new JSONObject()
                        .put("protocolVersion", "2025-06-18").put("capabilities", new JSONObject())
                        .put("clientInfo", new JSONObject().put("name", "control plane").put("version", "1")));
                String session = init.headers().firstValue("Mcp-Session-Id").orElse(null);
                JSONArray tools = new JSONArray();
                for (Object listed : list(server, session, "tools/list", "tools")) {
                    JSONObject tool = (JSONObject) listed;
                    boolean readOnly = tool.optJSONObject("annotations", new JSONObject()).optBoolean("readOnlyHint");
                    tools.put(new JSONObject().put("id", server.getString("id") + "." + tool.getString("name"))
                            .put("name", prefix + "_" + tool.getString("name"))
                            .put("description", tool.optString("description")).put("inputSchema", tool.opt("inputSchema"))
                            .put("type", readOnly ? "read" : "write"));
                }
                server.put("tools", tools).put("resources", list(server, session, "resources/list", "resources"))
                        .put("prompts", list(server, session, "prompts/list", "prompts"));
            }
        }
        return gateways;
    }

    private JSONArray list(JSONObject server, String session, String method, String field) throws Exception {
        return new JSONObject(call(server, session, method, new JSONObject()).body())
                .getJSONObject("result").getJSONArray(field);
    }

    private HttpResponse<String> call(JSONObject server, String session, String method, JSONObject params) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getString("upstreamUrl")))
                .header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
                .header("Authorization", "Bearer " + server.optString("token"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("jsonrpc", "2.0")
                        .put("id", UUID.randomUUID().toString()).put("method", method).put("params", params).toString()));
        if (session != null) {
            request.header("Mcp-Session-Id", session);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** This server's key (controlplane.p12) and, as the only trusted issuer of clients, the local CA. */
    private static SSLContext tls() throws Exception {
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CERTIFICATES + "controlplane.p12")) {
            identity.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, "changeit".toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Files.readAllBytes(Path.of(CERTIFICATES + "ca.pem")))));
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);
        return context;
    }
}
