/*
 * Runs the audit queue and uploader against a local intake, configured entirely through system
 * properties set before either is created. A batch holds at most 2 events and the flush interval
 * is an hour, so the tests rely on the second enqueued event completing a batch. The intake
 * un-gzips each body and hands the Content-Encoding header, the X-Batch-Size header and the NDJSON
 * text to the test through RECEIVED. It answers with whatever status intakeStatus currently holds.
 * Teardown stops the queue before the uploader and clears every property it set.
 */
package com.zoho.log360.casb.crps.proxy.mcp.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIController;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The queue and uploader against an audit-log intake on 127.0.0.1:18802. The control-plane client
 * needs its mTLS material, that of stubs/mcp-certs.sh; the intake itself is plain HTTP.
 */
class McpAuditLogQueueTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Hands batches from the server's thread to the test thread. poll with a timeout keeps a
     * missing upload from hanging the test.
     */
    private static final BlockingQueue<String[]> RECEIVED = new LinkedBlockingQueue<>();
    /**
     * volatile because the test thread changes it while the intake's handler thread reads it.
     */
    private static volatile int intakeStatus = 200;
    private static HttpServer intake;
    private static Path home;
    private static McpAuditLogUploader uploader;
    private static McpAuditLogQueue queue;

    @BeforeAll
    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/mcp-certs.sh").inheritIO().start().waitFor());
        home = Files.createTempDirectory("mcp-audit");
        // Refused batches are expected to end up as files in this directory inside the temporary
        // home.
        System.setProperty("secureai.audit.spoolDir", home.resolve("spool").toString());
        System.setProperty("com.zoho.mesai.mcp.cp.hostname", "http://127.0.0.1:18802");
        // no server.xml: the control plane is cp.hostname
        System.setProperty("com.zoho.mesai.mcp.appserver.serverXmlPath", home.resolve("server.xml").toString());
        System.setProperty("com.zoho.mesai.mcp.audit.maxLogsPerBatch", "2");
        System.setProperty("com.zoho.mesai.mcp.audit.flushIntervalSecs", "3600");
        System.setProperty("com.zoho.mesai.mcp.audit.numUploaders", "1");

        // The port must match the cp.hostname property set above.
        intake = HttpServer.create(new InetSocketAddress("127.0.0.1", 18802), 0);
        intake.createContext("/api/mcp/auditlogs", ex -> {
            byte[] gz = ex.getRequestBody().readAllBytes();
            String ndjson = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(),
                    StandardCharsets.UTF_8);
            RECEIVED.add(new String[] {ex.getRequestHeaders().getFirst("Content-Encoding"),
                    ex.getRequestHeaders().getFirst("X-Batch-Size"), ndjson});
            // -1 sends the status with no response body.
            ex.sendResponseHeaders(intakeStatus, -1);
            ex.close();
        });
        intake.start();

        uploader = new McpAuditLogUploader(new SecureAIController());
        queue = new McpAuditLogQueue(uploader);
        uploader.start();
        queue.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The queue is stopped before the uploader it feeds.
        queue.stop();
        uploader.stop();
        intake.stop(0);
        for (String key : List.of("secureai.audit.spoolDir", "com.zoho.mesai.mcp.cp.hostname",
                "com.zoho.mesai.mcp.appserver.serverXmlPath",
                "com.zoho.mesai.mcp.audit.maxLogsPerBatch", "com.zoho.mesai.mcp.audit.flushIntervalSecs",
                "com.zoho.mesai.mcp.audit.numUploaders")) {
            System.clearProperty(key);
        }
    }

    /**
     * Only the method, tool name and token type are set; the expected outcome "success" relies on
     * the event's default.
     */
    private static McpAuditEvent event(String tool) {
        McpAuditEvent e = new McpAuditEvent();
        e.setMcpMethod("tools/call");
        e.setToolName(tool);
        e.setTokenType(McpAuditEvent.TokenType.JWT);
        return e;
    }

    @Test
    void twoEventsArriveAsOneGzipNdjsonBatch() throws Exception {
        McpAuditEvent a = event("read"), b = event("write");
        queue.enqueue(a);
        queue.enqueue(b);

        // Waits up to 10 seconds. The two events must arrive as a single request with batch size
        // "2" and gzip encoding.
        String[] got = RECEIVED.poll(10, TimeUnit.SECONDS);
        assertEquals("gzip", got[0]);
        assertEquals("2", got[1]);
        List<String> lines = got[2].lines().toList();
        assertEquals(2, lines.size());
        JsonNode first = JSON.readTree(lines.get(0));
        assertEquals(a.getEventId(), first.get("eventId").asText());
        assertEquals("read", first.get("toolName").asText());
        assertEquals("success", first.get("outcome").asText());
        // The JWT token type is expected to be serialized in lower case.
        assertEquals("jwt", first.get("tokenType").asText());
        // The second line holds the second event, so queue order survives into the batch.
        assertEquals(b.getEventId(), JSON.readTree(lines.get(1)).get("eventId").asText());
    }

    @Test
    void aRefusedBatchGoesToTheSpool() throws Exception {
        intakeStatus = 500;
        try {
            McpAuditEvent a = event("one"), b = event("two");
            queue.enqueue(a);
            queue.enqueue(b);
            // The intake records the batch before answering 500, so this shows that the upload was
            // attempted.
            assertTrue(RECEIVED.poll(10, TimeUnit.SECONDS) != null);
            Path spool = home.resolve("spool");
            String spooled = "";
            // Re-reads the whole spool up to 50 times at 100 ms, about 5 seconds. It stops early
            // once the second event's id appears. A file that cannot be read counts as empty.
            for (int i = 0; i < 50 && !spooled.contains(b.getEventId()); i++) {
                Thread.sleep(100);
                // The spool directory may not exist until the first refused batch is written.
                if (!Files.isDirectory(spool)) continue;
                try (var files = Files.list(spool)) {
                    spooled = files.map(p -> {
                        try { return Files.readString(p); } catch (Exception x) { return ""; }
                    }).reduce("", String::concat);
                }
            }
            assertTrue(spooled.contains(a.getEventId()) && spooled.contains(b.getEventId()));
        } finally {
            // Restored in finally so that the other test gets 200 from the intake whatever the run
            // order.
            intakeStatus = 200;
        }
    }
}
