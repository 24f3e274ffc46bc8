/*
 * Sends a PUT and then a GET through a RequestPipeline built from the first HttpClientProvider
 * found on the class path plus two stages. The local server stores the PUT body and returns it on
 * GET. It also records each request's request-id header and custom x-team header, which shows that
 * ApplyRequestIdStage and MergeCustomHeadersStage acted on the outgoing request.
 */
package com.zoho.stratus.sdk.core.http.pipeline.stages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.zoho.nebula.requests.HttpClientProvider;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.nebula.requests.pipeline.DataAttributes;
import com.zoho.nebula.requests.pipeline.RequestPipeline;
import com.zoho.nebula.requests.pipeline.RequestPipelineBuilder;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class PipelineStagesTest {

    @Test
    void putThenGetThroughTheStagesAndTheHttpClient() throws Exception {
        // Shared between the server thread and the test: the stored body, and the headers of the
        // last request joined with '|'.
        AtomicReference<byte[]> stored = new AtomicReference<>();
        AtomicReference<String> seenHeaders = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18101), 0);
        server.createContext("/box", exchange -> {
            seenHeaders.set(exchange.getRequestHeaders().getFirst("stratus-java-sdk-request-id") + "|"
                    + exchange.getRequestHeaders().getFirst("x-team"));
            if ("PUT".equals(exchange.getRequestMethod())) {
                stored.set(exchange.getRequestBody().readAllBytes());
                // A 201 with length -1 sends no response body.
                exchange.sendResponseHeaders(201, -1);
            } else {
                // Reports the stored body's length so the GET can check that the PUT arrived
                // whole.
                exchange.getResponseHeaders().set("x-stored-length", String.valueOf(stored.get().length));
                exchange.sendResponseHeaders(200, stored.get().length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(stored.get());
                }
            }
            exchange.close();
        });
        server.start();
        try {
            Configuration configuration = Configuration.builder()
                    .option(SdkOption.ADDITIONAL_HTTP_HEADERS, Map.of("x-team", List.of("storage"))).build();
            RequestPipeline pipeline = new RequestPipelineBuilder()
                    .httpClient(ServiceLoader.load(HttpClientProvider.class).findFirst().orElseThrow().createHttpClientBuilder().build())
                    .stages(new ApplyRequestIdStage(), new MergeCustomHeadersStage(configuration)).build();
            byte[] body = "hello pipeline".getBytes(StandardCharsets.UTF_8);
            // The host string carries the port as well.
            Url url = Url.builder().scheme("http").host("127.0.0.1:18101").addEncodedPathSegment("box").build();

            Response put = pipeline.send(Request.builder().method(HttpMethod.PUT).url(url)
                    .putHeader("content-length", String.valueOf(body.length))
                    .contentStreamProvider(() -> new ByteArrayInputStream(body)), new DataAttributes());
            assertEquals(201, put.statusCode());
            assertNotNull(seenHeaders.get().split("\\|")[0]);
            // The second field holds the merged header's value as the server saw it.
            assertEquals("storage", seenHeaders.get().split("\\|")[1]);

            Response get = pipeline.send(Request.builder().method(HttpMethod.GET).url(url), new DataAttributes());
            assertEquals(200, get.statusCode());
            // The header is looked up in a different case than the server set it, so the lookup is
            // expected to ignore case; 14 is the byte length of 'hello pipeline'.
            assertEquals("14", get.firstMatchingHeader("X-Stored-Length").orElseThrow());
            assertEquals("hello pipeline", new String(get.content().orElseThrow().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }
}
