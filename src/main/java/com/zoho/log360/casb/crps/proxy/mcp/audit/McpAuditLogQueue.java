package com.zoho.log360.casb.crps.proxy.mcp.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps;
import com.zoho.log360.casb.crps.services.Service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects MCP audit events as NDJSON lines into one batch. A batch that reaches
 * {@code audit.maxLogsPerBatch} events or {@code audit.maxBytesPerBatch} bytes goes to the
 * {@link McpAuditLogUploader}; every {@code audit.flushIntervalSecs} a partly filled batch goes
 * too, so quiet periods still get uploaded.
 */
public class McpAuditLogQueue implements Service {

    private static final Logger log = LoggerFactory.getLogger(McpAuditLogQueue.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The started queue, or null when audit upload is off or stopped. */
    private static volatile McpAuditLogQueue instance;

    private final McpAuditLogUploader uploader;
    private final int maxLogsPerBatch;
    private final int maxBytesPerBatch;
    private final long flushIntervalSecs;

    private ByteArrayOutputStream batch = new ByteArrayOutputStream();
    private long batchCount;
    private ScheduledExecutorService flusher;

    public McpAuditLogQueue(McpAuditLogUploader uploader) {
        SecureAIControllerProps props = SecureAIControllerProps.props();
        this.uploader = uploader;
        this.maxLogsPerBatch = props.auditMaxLogsPerBatch();
        this.maxBytesPerBatch = props.auditMaxBytesPerBatch();
        this.flushIntervalSecs = props.auditFlushIntervalSecs();
    }

    public static McpAuditLogQueue instance() {
        return instance;
    }

    @Override
    public boolean start() {
        flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mcp-audit-flush");
            t.setDaemon(true);
            return t;
        });
        flusher.scheduleWithFixedDelay(this::flushSafely, flushIntervalSecs, flushIntervalSecs, TimeUnit.SECONDS);
        instance = this;
        return true;
    }

    @Override
    public void stop() {
        instance = null;
        if (flusher != null) flusher.shutdown();
        flush();
    }

    /** Adds the event to the current batch and hands the batch on once it is full. */
    public void enqueue(McpAuditEvent event) throws IOException {
        byte[] line = JSON.writeValueAsBytes(event);
        synchronized (this) {
            batch.write(line);
            batch.write('\n');
            batchCount++;
            if (batchCount >= maxLogsPerBatch || batch.size() >= maxBytesPerBatch) {
                flush();
            }
        }
    }

    /** Hands the current batch, if any, to the uploader and starts a new one. */
    public synchronized void flush() {
        if (batchCount == 0) return;
        uploader.submit(batch.toByteArray(), batchCount);
        batch = new ByteArrayOutputStream();
        batchCount = 0;
    }

    private void flushSafely() {
        try {
            flush();
        } catch (Exception e) {
            // An exception escaping a fixed-delay task would stop all later flushes.
            log.error("MCP audit flush failed", e);
        }
    }
}
