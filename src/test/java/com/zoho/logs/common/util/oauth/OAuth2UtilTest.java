/*
 * Runs a local HTTP token endpoint on the JDK's HttpServer and checks how
 * OAuth2Util.getAccessToken reads its answers. The endpoint sits on a fixed port for the whole
 * class, is shared by every test, and decides its reply from the request method and query string
 * alone. A success gives the token and its lifetime, an error JSON sent with status 200 must
 * become OAUTH_ACCESS_DENIED, and a 400 status must become ERROR with the body in the message.
 */
package com.zoho.logs.common.util.oauth;

import com.sun.net.httpserver.HttpServer;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.containers.Tuple;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OAuth2UtilTest {

    private static HttpServer server;
    private static String domain;

    /** A token endpoint that knows one client and one refresh token. */
    @BeforeAll
    static void startTokenEndpoint() throws Exception {
        // Fixed port 18301 on loopback; a backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18301), 0);
        server.createContext(OAuth2Util.ACCESS_TOKEN_URI, exchange -> {
            // Parameters are read from the URL query, not the body, so getAccessToken is expected
            // to send them there.
            String query = exchange.getRequestURI().getQuery();
            int status = 200;
            String body;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "method not allowed";
            } else if (!query.contains("client_id=client1")) {
                body = "{\"error\":\"invalid_client\"}";
            } else if (!query.contains("refresh_token=r1") || !query.contains("grant_type=refresh_token")) {
                status = 400;
                body = "bad grant";
            } else {
                body = "{\"access_token\":\"token-1\",\"expires_in\":3600}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as Content-Length before the body is written.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        domain = "http://127.0.0.1:18301";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void exchangesRefreshTokenForAccessToken() throws Exception {
        Tuple<String, Long> token = OAuth2Util.getAccessToken("client1", "secret", "r1", domain);
        assertEquals("token-1", token.t1());
        // expires_in of 3600 seconds is expected back in milliseconds: 3600 × 1000 = 3,600,000.
        assertEquals(3600_000L, token.t2());
    }

    @Test
    void errorBodyIsAccessDenied() {
        // Any client id other than client1 takes the invalid_client branch.
        LogException e = assertThrows(LogException.class, () -> OAuth2Util.getAccessToken("other", "secret", "r1", domain));
        assertEquals(LogException.LogErrorCodes.OAUTH_ACCESS_DENIED, e.getErrorCode());
        // The invalid_client error is expected to be reported with the text Invalid client Id.
        assertTrue(e.getMessage().contains("Invalid client Id"));
    }

    @Test
    void failedStatusIsError() {
        // A refresh token other than r1 reaches the 400 branch, and its body text is expected in
        // the exception message.
        LogException e = assertThrows(LogException.class, () -> OAuth2Util.getAccessToken("client1", "secret", "bad", domain));
        assertEquals(LogException.LogErrorCodes.ERROR, e.getErrorCode());
        assertTrue(e.getMessage().contains("bad grant"));
    }
}
