// Stand-in for the community server that the community client calls: binds 127.0.0.1 on the port in
// resources/properties/community-server.properties. Every call goes to /api/invoke with the real API path in the
// "params" JSON of the query (requestURL). It keeps the users who sign in (the sign-in code is the login.otp
// setting: a plain stand-in, no mail is sent), the sessions it issues and their support tickets with threads and
// attachments. It holds no licence: its licence and product-licence endpoints refuse, and its content feeds are empty.
package com.zoho.za.community.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityServerStandIn {
    private static final String SETTINGS = "resources/properties/community-server.properties";
    private static final String TICKETS = "/api/support/tickets";
    private static final JSONObject NO_LICENSE = new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "License not found");
    private static final Map<String, String> EMPTY_FEEDS = Map.of(
            "/api/products/latest", "{\"latest\":[]}", "/api/events", "{\"events\":[]}",
            "/api/kb", "{\"articles\":[]}", "/api/forum", "{\"posts\":[]}", "/api/ui/fields", "{\"fields\":[]}",
            "/api/user/products", "{\"products\":[]}", "/api/notification/banner/status", "{\"status\":true,\"show\":false}");
    private static final Pattern ATTACHMENT = Pattern.compile("name=\"ticket-attachment\"; filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final String otp;
    private final Map<String, JSONObject> logins = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> attachments = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public CommunityServerStandIn() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
        }
        otp = settings.getProperty("login.otp");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext("/api/invoke", this::invoke);
        server.createContext("/api/status", exchange -> reply(exchange, 200, "application/json", "{\"STATUS\":\"success\"}"));
    }

    public static void main(String[] args) throws IOException {
        CommunityServerStandIn standIn = new CommunityServerStandIn();
        standIn.start();
        System.out.println("Community server stand-in on " + standIn.server.getAddress());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void invoke(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String params = query != null && query.startsWith("params=")
                    ? URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8) : "{}";
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object result = route(new JSONObject(params), exchange, body);
            if (result == null) {
                reply(exchange, 404, "application/json", "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Not found\"}");
            } else if (!(result instanceof byte[])) {
                reply(exchange, 200, "application/json", result.toString());
            }
        } catch (Exception e) {
            reply(exchange, 400, "application/json", new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", String.valueOf(e.getMessage())).toString());
        }
    }

    private Object route(JSONObject params, HttpExchange exchange, byte[] body) throws IOException {
        String path = params.optString("requestURL");
        if (path.equals("/api/login") || path.startsWith("/api/login/")) {
            return login(path, exchange.getRequestMethod(), params);
        }
        String email = sessions.get(params.optString("communityID"));
        switch (path) {
            case "/api/user/check":
                return email == null ? new JSONObject().put("no", 1).put("error", "Invalid Session")
                        : new JSONObject().put("no", 0).put("EMAIL", email);
            case "/api/user/signout":
                return sessions.remove(params.optString("communityID")) != null ? new JSONObject().put("no", 0)
                        : new JSONObject().put("no", 1).put("error", "Invalid Session");
            case TICKETS:
                if (email == null) {
                    return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "Invalid Session");
                }
                return params.has("fromClient") ? download(params, email, exchange)
                        : tickets(params, email, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "/api/license/download":
                return "<error>License Not Found</error>";
            case "/api/license/details":
            case "/api/products/details":
            case "/api/v1/products/ppm":
            case "/api/v1/user/licenses-data":
            case "/api/user/licenses":
                return NO_LICENSE;
            case "/api/notification/banner/set-reminder":
                return new JSONObject().put("status", email != null);
            default:
                return EMPTY_FEEDS.get(path);
        }
    }

    /** Starts a login for an email, marks the code sent, then checks the code and issues a session. */
    private JSONObject login(String path, String method, JSONObject params) {
        JSONObject attributes = params.optJSONObject("data", new JSONObject()).optJSONObject("attributes", new JSONObject());
        if (path.equals("/api/login")) {
            if (attributes.optString("email").isEmpty()) {
                return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("title", "email is required")));
            }
            String id = UUID.randomUUID().toString();
            logins.put(id, new JSONObject().put("email", attributes.getString("email")).put("otp_sent", false));
            return new JSONObject().put("data", new JSONObject().put("id", id).put("type", "login"));
        }
        String id = path.substring("/api/login/".length());
        JSONObject login = logins.get(id);
        if (login == null) {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("title", "Unknown login")));
        }
        if (method.equals("DELETE")) {
            logins.remove(id);
            return new JSONObject();
        }
        JSONObject data = new JSONObject().put("id", id).put("type", "login");
        if (!attributes.has("otp")) {
            login.put("otp_sent", true);
            return new JSONObject().put("data", data.put("attributes", new JSONObject().put("otp_sent", true)));
        }
        if (!login.getBoolean("otp_sent") || !attributes.getString("otp").equals(otp)) {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("title", "Invalid OTP")));
        }
        logins.remove(id);
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, login.getString("email"));
        return new JSONObject().put("data", data.put("attributes",
                new JSONObject().put("post_params", new JSONObject().put("sid", sid))));
    }

    private JSONObject tickets(JSONObject params, String email, String contentType, byte[] body) {
        JSONObject success = new JSONObject().put("STATUS", "success");
        String method = params.optString("method");
        if (method.equals("createTicket")) {
            if (params.optString("subject").isEmpty()) {
                return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "subject is required");
            }
            String id = String.valueOf(ids.incrementAndGet());
            tickets.put(id, new JSONObject().put("ticketID", id).put("email", email).put("subject", params.getString("subject"))
                    .put("status", "Open").put("createdTime", System.currentTimeMillis()).put("threads", new JSONArray()));
            addThread(tickets.get(id), email, params.optString("description"), contentType, body);
            return success.put("ticketID", id);
        }
        if (method.equals("getUserTickets") || method.equals("loadSupportData")) {
            JSONArray list = new JSONArray();
            tickets.values().stream().filter(ticket -> ticket.getString("email").equals(email))
                    .sorted((a, b) -> Long.compare(a.getLong("ticketID"), b.getLong("ticketID")))
                    .forEach(ticket -> list.put(summary(ticket)));
            return method.equals("getUserTickets") ? success.put("tickets", list) : success.put("EMAIL", email).put("TICKET_COUNT", list.length());
        }
        JSONObject ticket = tickets.get(params.optString("ticketID"));
        if (ticket == null || !ticket.getString("email").equals(email)) {
            return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "Ticket not found");
        }
        switch (method) {
            case "viewTicket":
                return success.put("ticket", summary(ticket));
            case "getThread":
                return success.put("threads", ticket.getJSONArray("threads"));
            case "closeTicket":
                ticket.put("status", "Closed");
                return success;
            case "replyToTicket":
                return success.put("threadID", addThread(ticket, email, params.optString("content"), contentType, body));
            default:
                return null;
        }
    }

    private static JSONObject summary(JSONObject ticket) {
        JSONObject summary = new JSONObject(ticket.toString());
        summary.remove("threads");
        return summary.put("threadCount", ticket.getJSONArray("threads").length());
    }

    /** Adds a thread, with the multipart "ticket-attachment" file when the body has one. */
    private String addThread(JSONObject ticket, String email, String content, String contentType, byte[] body) {
        String threadID = String.valueOf(ids.incrementAndGet());
        JSONObject thread = new JSONObject().put("threadID", threadID).put("from", email).put("content", content)
                .put("time", System.currentTimeMillis());
        if (contentType != null && contentType.contains("boundary=")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher file = ATTACHMENT.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
                if (file.find()) {
                    thread.put("attachment", file.group(1));
                    attachments.put(ticket.getString("ticketID") + "/" + threadID,
                            part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        ticket.getJSONArray("threads").put(thread);
        return threadID;
    }

    private Object download(JSONObject params, String email, HttpExchange exchange) throws IOException {
        JSONObject ticket = tickets.get(params.optString("ticketID"));
        byte[] file = attachments.get(params.optString("ticketID") + "/" + params.optString("threadID"));
        if (ticket == null || file == null || !ticket.getString("email").equals(email)) {
            return null;
        }
        String name = "";
        for (Object thread : ticket.getJSONArray("threads")) {
            if (((JSONObject) thread).getString("threadID").equals(params.optString("threadID"))) {
                name = ((JSONObject) thread).getString("attachment");
            }
        }
        String type = URLConnection.guessContentTypeFromName(name);
        reply(exchange, 200, type == null ? "application/octet-stream" : type, file);
        return file;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
