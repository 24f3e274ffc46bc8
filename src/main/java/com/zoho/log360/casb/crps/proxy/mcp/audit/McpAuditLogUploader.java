package com.zoho.log360.casb.crps.proxy.mcp.audit;

import com.zoho.log360.casb.crps.controller.mcp.SecureAIController;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps;
import com.zoho.log360.casb.crps.services.Service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads NDJSON batches of MCP audit events to the control plane. Up to
 * {@code audit.maxPendingBatches} batches wait for {@code audit.numUploaders} uploader threads,
 * which gzip each batch and send it with {@link SecureAIController#uploadAuditLogs}. A batch that
 * finds no room, or whose upload fails, is kept in the {@link McpAuditSpool}.
 */
public class McpAuditLogUploader implements Service {

    private static final Logger log = LoggerFactory.getLogger(McpAuditLogUploader.class);
    private static final long STOP_WAIT_SECS = 30;

    private record Batch(byte[] ndjson, long recordCount) { }

    /** Tells an uploader thread to end; one per thread, queued behind the pending batches. */
    private static final Batch END = new Batch(new byte[0], 0);

    private final SecureAIController controller;
    private final BlockingQueue<Batch> pending;
    private final int numUploaders;
    private final List<Thread> uploaders = new ArrayList<>();

    public McpAuditLogUploader(SecureAIController controller) {
        SecureAIControllerProps props = SecureAIControllerProps.props();
        this.controller = controller;
        this.pending = new ArrayBlockingQueue<>(props.auditMaxPendingBatches());
        this.numUploaders = props.auditNumUploaders();
    }

    @Override
    public boolean start() {
        for (int i = 0; i < numUploaders; i++) {
            Thread t = new Thread(this::run, "mcp-audit-uploader-" + i);
            t.setDaemon(true);
            t.start();
            uploaders.add(t);
        }
        return true;
    }

    /** Uploads what is pending, then ends the uploader threads. */
    @Override
    public void stop() throws InterruptedException {
        for (int i = 0; i < uploaders.size(); i++) {
            pending.put(END);
        }
        for (Thread t : uploaders) {
            t.join(TimeUnit.SECONDS.toMillis(STOP_WAIT_SECS));
        }
        uploaders.clear();
    }

    /** Queues a batch for upload; when the queue is full the batch goes to the spool. */
    public void submit(byte[] ndjson, long recordCount) {
        if (!pending.offer(new Batch(ndjson, recordCount))) {
            log.warn("MCP audit upload queue full; spooling {} records", recordCount);
            McpAuditSpool.instance().spill(ndjson, recordCount);
        }
    }

    private void run() {
        for (;;) {
            Batch batch;
            try {
                batch = pending.take();
            } catch (InterruptedException e) {
                return;
            }
            if (batch == END) return;
            upload(batch);
        }
    }

    private void upload(Batch batch) {
        try {
            controller.uploadAuditLogs(gzip(batch.ndjson()), batch.recordCount());
        } catch (Exception e) {
            log.warn("MCP audit upload of {} records failed, spooling: {}", batch.recordCount(), e.getMessage());
            McpAuditSpool.instance().spill(batch.ndjson(), batch.recordCount());
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 4 + 64);
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }
}
