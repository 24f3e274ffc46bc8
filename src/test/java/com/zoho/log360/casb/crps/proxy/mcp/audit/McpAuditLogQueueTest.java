package com.zoho.log360.casb.crps.proxy.mcp.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIController;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The queue and uploader against an audit-log intake on 127.0.0.1:18802. The control-plane client
 * needs its mTLS material, so a throw-away self-signed certificate is written under a temporary
 * server.home; the intake itself is plain HTTP.
 */
class McpAuditLogQueueTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final BlockingQueue<String[]> RECEIVED = new LinkedBlockingQueue<>();
    private static volatile int intakeStatus = 200;
    private static HttpServer intake;
    private static Path home;
    private static McpAuditLogUploader uploader;
    private static McpAuditLogQueue queue;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("mcp-audit");
        writeClientCertificate(home.resolve("conf/certificates"));
        System.setProperty("server.home", home.toString());
        System.setProperty("secureai.audit.spoolDir", home.resolve("spool").toString());
        System.setProperty("com.zoho.mesai.mcp.cp.hostname", "http://127.0.0.1:18802");
        // no server.xml: the control plane is cp.hostname
        System.setProperty("com.zoho.mesai.mcp.appserver.serverXmlPath", home.resolve("server.xml").toString());
        System.setProperty("com.zoho.mesai.mcp.audit.maxLogsPerBatch", "2");
        System.setProperty("com.zoho.mesai.mcp.audit.flushIntervalSecs", "3600");
        System.setProperty("com.zoho.mesai.mcp.audit.numUploaders", "1");

        intake = HttpServer.create(new InetSocketAddress("127.0.0.1", 18802), 0);
        intake.createContext("/api/mcp/auditlogs", ex -> {
            byte[] gz = ex.getRequestBody().readAllBytes();
            String ndjson = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(),
                    StandardCharsets.UTF_8);
            RECEIVED.add(new String[] {ex.getRequestHeaders().getFirst("Content-Encoding"),
                    ex.getRequestHeaders().getFirst("X-Batch-Size"), ndjson});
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
        queue.stop();
        uploader.stop();
        intake.stop(0);
        for (String key : List.of("server.home", "secureai.audit.spoolDir", "com.zoho.mesai.mcp.cp.hostname",
                "com.zoho.mesai.mcp.appserver.serverXmlPath",
                "com.zoho.mesai.mcp.audit.maxLogsPerBatch", "com.zoho.mesai.mcp.audit.flushIntervalSecs",
                "com.zoho.mesai.mcp.audit.numUploaders")) {
            System.clearProperty(key);
        }
    }

    /** A CA and a client certificate it signed: the mTLS material SecureGatewayTls reads. */
    private static void writeClientCertificate(Path dir) throws Exception {
        Files.createDirectories(dir);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair caKey = gen.generateKeyPair(), clientKey = gen.generateKeyPair();
        X500Name ca = new X500Name("CN=mcp-test-ca");
        Files.writeString(dir.resolve("ca.pem"), pem("CERTIFICATE", cert(ca, caKey, ca, caKey)));
        Files.writeString(dir.resolve("client.pem"),
                pem("CERTIFICATE", cert(ca, caKey, new X500Name("CN=mcp-test-client"), clientKey)));
        Files.writeString(dir.resolve("client.key"), pem("PRIVATE KEY", clientKey.getPrivate().getEncoded()));
    }

    private static byte[] cert(X500Name issuer, KeyPair issuerKey, X500Name subject, KeyPair subjectKey)
            throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000), subject, subjectKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())).getEncoded();
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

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

        String[] got = RECEIVED.poll(10, TimeUnit.SECONDS);
        assertEquals("gzip", got[0]);
        assertEquals("2", got[1]);
        List<String> lines = got[2].lines().toList();
        assertEquals(2, lines.size());
        JsonNode first = JSON.readTree(lines.get(0));
        assertEquals(a.getEventId(), first.get("eventId").asText());
        assertEquals("read", first.get("toolName").asText());
        assertEquals("success", first.get("outcome").asText());
        assertEquals("jwt", first.get("tokenType").asText());
        assertEquals(b.getEventId(), JSON.readTree(lines.get(1)).get("eventId").asText());
    }

    @Test
    void aRefusedBatchGoesToTheSpool() throws Exception {
        intakeStatus = 500;
        try {
            McpAuditEvent a = event("one"), b = event("two");
            queue.enqueue(a);
            queue.enqueue(b);
            assertTrue(RECEIVED.poll(10, TimeUnit.SECONDS) != null);
            Path spool = home.resolve("spool");
            String spooled = "";
            for (int i = 0; i < 50 && !spooled.contains(b.getEventId()); i++) {
                Thread.sleep(100);
                if (!Files.isDirectory(spool)) continue;
                try (var files = Files.list(spool)) {
                    spooled = files.map(p -> {
                        try { return Files.readString(p); } catch (Exception x) { return ""; }
                    }).reduce("", String::concat);
                }
            }
            assertTrue(spooled.contains(a.getEventId()) && spooled.contains(b.getEventId()));
        } finally {
            intakeStatus = 200;
        }
    }
}
