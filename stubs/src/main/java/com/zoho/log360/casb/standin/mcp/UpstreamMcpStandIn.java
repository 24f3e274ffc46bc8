// Stands in for an upstream MCP server (the tools a gateway fronts): streamable-HTTP JSON-RPC at the
// upstream URL of the control plane's servers (stubs/data/mcp/controlplane.json), on 127.0.0.1.
// initialize hands out an Mcp-Session-Id that every later call must carry. It keeps notes in
// memory: tools add, echo, save_note, delete_note and count_to (answered as a Server-Sent Events
// stream with a progress notification per step), the notes as resources (note://<name>) and a
// summarize prompt. It takes the bearer of a server or a per-user token of the control plane.
package com.zoho.log360.casb.standin.mcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.log360.casb.standin.StandInServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpstreamMcpStandIn {

    private final JSONObject data;
    private final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> notes = new ConcurrentSkipListMap<>();

    public UpstreamMcpStandIn(JSONObject data) throws IOException {
        this.data = data;
        URI url = URI.create(data.getJSONArray("gateways").getJSONObject(0)
                .getJSONArray("servers").getJSONObject(0).getString("upstreamUrl"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                StandInServer.json(exchange, 500, error(null, -32603, String.valueOf(e)));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, null, new byte[0]);
            return;
        }
        if (!tokenAccepted(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.reply(exchange, 401, null, new byte[0]);
            return;
        }
        JSONObject request = new JSONObject(McpStandIns.body(exchange));
        // A JSON-RPC response sent by the client has no method, so getString throws here and the
        // message gets a 500, whereas an MCP server answers responses from the client, like
        // notifications, with 202.
        String method = request.getString("method");
        Object id = request.opt("id");
        JSONObject params = request.optJSONObject("params", new JSONObject());
        String session = exchange.getRequestHeaders().getFirst("Mcp-Session-Id");
        if ("initialize".equals(method)) {
            session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().set("Mcp-Session-Id", session);
            // The client's protocolVersion is echoed whatever it is, and the MCP-Protocol-Version
            // header of later calls is never checked; under the MCP specification a server answers
            // with a version it supports and rejects an unsupported header with 400.
            StandInServer.json(exchange, 200, result(id, new JSONObject()
                    .put("protocolVersion", params.optString("protocolVersion", "2025-06-18"))
                    .put("capabilities", new JSONObject().put("tools", new JSONObject())
                            .put("resources", new JSONObject().put("subscribe", true))
                            .put("prompts", new JSONObject()).put("logging", new JSONObject()))
                    .put("serverInfo", new JSONObject().put("name", "notes").put("version", "1.0"))));
            return;
        }
        if (session == null || !sessions.contains(session)) {
            StandInServer.json(exchange, session == null ? 400 : 404,
                    error(id, -32001, session == null ? "Mcp-Session-Id required" : "Unknown session"));
            return;
        }
        if (id == null) { // a notification
            StandInServer.reply(exchange, 202, null, new byte[0]);
            return;
        }
        if ("tools/call".equals(method) && "count_to".equals(params.optString("name"))) {
            countTo(exchange, id, params.optJSONObject("arguments", new JSONObject()).optInt("n", 3));
            return;
        }
        StandInServer.json(exchange, 200, answer(id, method, params));
    }

    private boolean tokenAccepted(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String token = authorization.substring(7);
        for (Object gateway : data.getJSONArray("gateways")) {
            for (Object server : ((JSONObject) gateway).getJSONArray("servers")) {
                if (token.equals(((JSONObject) server).optString("token"))) {
                    return true;
                }
            }
        }
        synchronized (data) {
            JSONObject userTokens = data.optJSONObject("userTokens", new JSONObject());
            for (String server : userTokens.keySet()) {
                if (userTokens.getJSONObject(server).toMap().containsValue(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject answer(Object id, String method, JSONObject params) {
        switch (method) {
            // These are acknowledged but nothing follows: no resource-updated or log notification
            // is ever sent, although initialize advertises subscribe and logging.
            case "ping", "logging/setLevel", "resources/subscribe", "resources/unsubscribe":
                return result(id, new JSONObject());
            case "tools/list":
                return result(id, new JSONObject().put("tools", new JSONArray()
                        .put(tool("add", "Adds a and b", true, "a", "number", "b", "number"))
                        .put(tool("echo", "Answers with the text it is given", true, "text", "string"))
                        .put(tool("save_note", "Saves a note under a name", false, "name", "string", "text", "string"))
                        .put(tool("delete_note", "Deletes the note of a name", false, "name", "string"))
                        .put(tool("count_to", "Counts from 1 to n, reporting progress", true, "n", "integer"))));
            case "tools/call":
                try {
                    return result(id, callTool(params.getString("name"), params.optJSONObject("arguments", new JSONObject())));
                } catch (JSONException e) {
                    // An unknown tool or a missing or unparsable argument comes back as a result
                    // with isError true; the MCP specification reports unknown tools and invalid
                    // arguments as JSON-RPC errors (-32602).
                    return result(id, new JSONObject().put("content", new JSONArray().put(text(e.getMessage()))).put("isError", true));
                }
            case "resources/list":
                JSONArray resources = new JSONArray();
                notes.keySet().forEach(name -> resources.put(new JSONObject().put("uri", "note://" + name)
                        .put("name", name).put("mimeType", "text/plain")));
                return result(id, new JSONObject().put("resources", resources));
            case "resources/templates/list":
                return result(id, new JSONObject().put("resourceTemplates", new JSONArray().put(new JSONObject()
                        .put("uriTemplate", "note://{name}").put("name", "note").put("mimeType", "text/plain"))));
            case "resources/read":
                String uri = params.getString("uri");
                String text = uri.startsWith("note://") ? notes.get(uri.substring(7)) : null;
                if (text == null) {
                    return error(id, -32002, "Resource not found: " + uri);
                }
                return result(id, new JSONObject().put("contents", new JSONArray().put(new JSONObject()
                        .put("uri", uri).put("mimeType", "text/plain").put("text", text))));
            case "prompts/list":
                return result(id, new JSONObject().put("prompts", new JSONArray().put(new JSONObject()
                        .put("name", "summarize").put("description", "Asks for a one-sentence summary of a text")
                        .put("arguments", new JSONArray().put(new JSONObject().put("name", "text").put("required", true))))));
            case "prompts/get":
                if (!"summarize".equals(params.optString("name"))) {
                    return error(id, -32602, "Unknown prompt: " + params.optString("name"));
                }
                // A missing required text argument gives an empty subject here instead of the
                // -32602 error the MCP specification calls for.
                String subject = params.optJSONObject("arguments", new JSONObject()).optString("text");
                return result(id, new JSONObject().put("description", "Summary request")
                        .put("messages", new JSONArray().put(new JSONObject().put("role", "user")
                                .put("content", text("Summarize in one sentence: " + subject)))));
            default:
                return error(id, -32601, "Method not found: " + method);
        }
    }

    private JSONObject callTool(String name, JSONObject args) {
        String answer;
        switch (name) {
            case "add" -> answer = String.valueOf(args.getBigDecimal("a").add(args.getBigDecimal("b")));
            case "echo" -> answer = args.getString("text");
            case "save_note" -> {
                notes.put(args.getString("name"), args.getString("text"));
                answer = "Saved note " + args.getString("name");
            }
            case "delete_note" -> answer = (notes.remove(args.getString("name")) != null ? "Deleted note " : "No note ")
                    + args.getString("name");
            default -> {
                throw new JSONException("Unknown tool: " + name);
            }
        }
        return new JSONObject().put("content", new JSONArray().put(text(answer))).put("isError", false);
    }

    /** count_to: a progress notification per step, then the result, as one SSE response. */
    private void countTo(HttpExchange exchange, Object id, int n) throws IOException {
        StringBuilder events = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // These notifications carry no progressToken and are sent even when the request's
            // _meta gave none; in MCP each progress notification names the token its request
            // supplied.
            events.append("event: message\ndata: ").append(new JSONObject().put("jsonrpc", "2.0")
                    .put("method", "notifications/progress")
                    .put("params", new JSONObject().put("progress", i).put("total", n))).append("\n\n");
        }
        events.append("event: message\ndata: ").append(result(id, new JSONObject()
                .put("content", new JSONArray().put(text("Counted to " + n))).put("isError", false))).append("\n\n");
        StandInServer.reply(exchange, 200, "text/event-stream", events.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject tool(String name, String description, boolean readOnly, String... props) {
        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();
        for (int i = 0; i < props.length; i += 2) {
            properties.put(props[i], new JSONObject().put("type", props[i + 1]));
            required.put(props[i]);
        }
        return new JSONObject().put("name", name).put("description", description)
                .put("inputSchema", new JSONObject().put("type", "object").put("properties", properties).put("required", required))
                .put("annotations", new JSONObject().put("readOnlyHint", readOnly));
    }

    private static JSONObject text(String text) {
        return new JSONObject().put("type", "text").put("text", text);
    }

    private static JSONObject result(Object id, JSONObject result) {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id).put("result", result);
    }

    private static JSONObject error(Object id, int code, String message) {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                .put("error", new JSONObject().put("code", code).put("message", message));
    }
}
