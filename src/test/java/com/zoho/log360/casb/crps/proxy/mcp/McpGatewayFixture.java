package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.controller.mcp.SecureAIController;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditLogQueue;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditLogUploader;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayCatalogSync;
import com.zoho.log360.casb.standin.mcp.ControlPlaneStandIn;
import com.zoho.log360.casb.standin.mcp.IdpStandIn;
import com.zoho.log360.casb.standin.mcp.McpStandIns;
import com.zoho.log360.casb.standin.mcp.UpstreamMcpStandIn;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The MCP gateway's stand-ins (control plane, identity provider, upstream MCP server) on the ports
 * of the shipped settings, with the mTLS material of stubs/mcp-certs.sh, and the gateway's catalog
 * sync and audit upload started against them as MCPStarter starts them.
 */
public final class McpGatewayFixture {

    public static JSONObject data;
    public static ControlPlaneStandIn controlPlane;
    public static McpGatewayCatalogSync catalogSync;
    private static UpstreamMcpStandIn upstream;
    private static IdpStandIn idp;
    private static McpAuditLogUploader uploader;
    private static McpAuditLogQueue queue;

    private McpGatewayFixture() {
    }

    public static void start() throws Exception {
        if (new ProcessBuilder("bash", "stubs/mcp-certs.sh").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("stubs/mcp-certs.sh failed");
        }
        data = McpStandIns.data();
        upstream = new UpstreamMcpStandIn(data);
        upstream.start();
        idp = new IdpStandIn("local");
        idp.start();
        controlPlane = new ControlPlaneStandIn(data);
        controlPlane.start();
        SecureAIController controller = new SecureAIController();
        catalogSync = new McpGatewayCatalogSync(controller);
        uploader = new McpAuditLogUploader(controller);
        queue = new McpAuditLogQueue(uploader);
        catalogSync.start();
        uploader.start();
        queue.start();
    }

    public static void stop() throws Exception {
        queue.stop();
        uploader.stop();
        catalogSync.stop();
        controlPlane.stop();
        idp.stop();
        upstream.stop();
    }

    /** The audit event of a call of this user (alice, bob: principals of the gateway "sales"). */
    public static McpAuditEvent caller(String user) {
        McpAuditEvent audit = new McpAuditEvent();
        audit.setGatewaySlug("sales");
        audit.setPrincipalSub(user);
        audit.setPrincipalId(user + "@example.test");
        return audit;
    }

    /** An access token of the identity provider stand-in for these claims (name, value, ...). */
    public static String token(String... claims) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < claims.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(claims[i]).append('=')
                    .append(URLEncoder.encode(claims[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:19011/token"))
                        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        return new JSONObject(response.body()).getString("access_token");
    }
}
