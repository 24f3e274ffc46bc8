// Starts, in one process, the stand-in servers the MCP gateway (proxy/mcp/MCPStarter) calls: the
// upstream MCP server, the identity provider and the control plane (see each class). Each binds
// 127.0.0.1 on the port the gateway's own settings give it; the control plane's data is
// stubs/data/mcp/controlplane.json. Run from the repo root, after stubs/mcp-certs.sh.
package com.zoho.log360.casb.standin.mcp;

import com.sun.net.httpserver.HttpExchange;
import com.zoho.log360.casb.standin.StandInServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;

public final class McpStandIns {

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
        Properties settings = StandInServer.load(StandInServer.SETTINGS_DIR + "mcp.properties");
        settings.replaceAll((k, v) -> ((String) v).replace("${user.dir}", System.getProperty("user.dir")));
        return settings;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
