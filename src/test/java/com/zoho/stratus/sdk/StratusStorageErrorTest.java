/*
 * Runs two error paths against local HTTP servers on fixed ports. The first makes putObject meet a
 * 429 with a JSON error body and headers, and checks what StratusServiceException exposes. The
 * second drives BearerTokenService through a token server whose second reply fails, showing that a
 * failed background prefetch costs one getToken call before a new token is fetched. Each server is
 * stopped in finally, so its port is freed.
 */
package com.zoho.stratus.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.zoho.nebula.requests.OkHttpClientProvider;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.json.JacksonJsonPlugin;
import com.zoho.stratus.sdk.core.regions.ZohoRegion;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.oauth2.BearerTokenService;
import com.zoho.stratus.sdk.rest.oauth2.Credential;
import com.zoho.stratus.sdk.rest.oauth2.TokenException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class StratusStorageErrorTest {

    @Test
    void anErrorBodyBecomesAServiceExceptionWithCodeAndMessage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18102), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"code\":\"write_in_progress\",\"message\":\"another write is running\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("x-sts-request-id", "req-7");
            exchange.getResponseHeaders().set("retry-after", "3");
            exchange.sendResponseHeaders(429, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            StratusStorage storage = StratusStorageBuilder.builder().ofService("custom").withZohoRegion(ZohoRegion.newBuilder()
                    .withId("test").addService("custom", "stratus.localhost:18102", "stratus.localhost:18102").build()).build();
            StratusServiceException e = assertThrows(StratusServiceException.class, () -> storage.putObject(PutObjectRequest.builder()
                    .bucketName("logs").key("a.txt").contentBytes("a".getBytes(StandardCharsets.UTF_8), false).build()));

            assertEquals(429, e.statusCode());
            assertEquals("write_in_progress", e.error().orElseThrow().errorCode());
            // The code comes from the body's code field and the message from its message field.
            assertEquals("another write is running", e.getMessage());
            assertEquals("req-7", e.serviceRequestId());
            // The retry-after header of 3 is read as seconds; even so, this write_in_progress 429
            // is expected not to be retryable.
            assertEquals(3, e.retryAfterSeconds());
            assertFalse(e.retryable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aFailedTokenPrefetchFailsOneCallAndTheNextGetsANewToken() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18103), 0);
        server.createContext("/", exchange -> {
            // Counts token requests: the 1st returns t1, the 2nd gets a 500 and the 3rd returns
            // t3, each token expiring after 1 second.
            int n = calls.incrementAndGet();
            byte[] body = ("{\"access_token\":\"t" + n + "\",\"expires_in\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(n == 2 ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            BearerTokenService tokens = BearerTokenService.builder()
                    .withTokenServerUrl(Url.builder().scheme("http").host("127.0.0.1").port(18103).build())
                    .withHttpClient(new OkHttpClientProvider().createHttpClientBuilder().build())
                    .withJsonProcessor(new JacksonJsonPlugin().newInstance())
                    .withExecutorService(Executors.newSingleThreadExecutor())
                    .withPrefetchTimeout(Duration.ofSeconds(30)).build();
            Credential credential = Credential.builder().clientId("id").clientSecret("s").refreshToken("r").build();
            tokens.getToken(credential); // expires within the prefetch time, so a prefetch runs and gets the 500
            // Waiting 1.2 seconds lets t1 expire, so the next call cannot reuse it.
            Thread.sleep(1200);
            // The failed prefetch is expected to surface once, as a TokenException on this call.
            assertThrows(TokenException.class, () -> tokens.getToken(credential));
            // The following call asks again and gets the token from the third reply.
            assertEquals("t3", tokens.getToken(credential).getValue());
        } finally {
            server.stop(0);
        }
    }
}
