package com.zoho.stratus.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.regions.ZohoRegion;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
            assertEquals("another write is running", e.getMessage());
            assertEquals("req-7", e.serviceRequestId());
            assertEquals(3, e.retryAfterSeconds());
            assertFalse(e.retryable());
        } finally {
            server.stop(0);
        }
    }
}
