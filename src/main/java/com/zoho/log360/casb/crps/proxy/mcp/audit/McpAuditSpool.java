package com.zoho.log360.casb.crps.proxy.mcp.audit;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-disk overflow store for audit batches. Each spill is appended to the
 * current chunk file and fsync'd.
 *
 * <p>Append-only chunk files named
 * {@code gateway-<epochTimeMillis>-<nanoTime>.ndjson}. Sized via
 * {@link #CHUNK_MAX_BYTES} (roll over at 256MB) and
 * {@link #FOLDER_MAX_BYTES} (refuse new spills past 10GB).
 *
 * <p>Location resolution: {@code -Dsecureai.audit.spoolDir} if set;
 * otherwise {@code $server.home/logs/secureai-audit-spool}; otherwise
 * {@code secureai-audit-spool} under the JVM temp dir.
 */
public final class McpAuditSpool {

    private static final Logger log = LoggerFactory.getLogger(McpAuditSpool.class);

    private static final String SPOOL_DIR_PROPERTY = "secureai.audit.spoolDir";
    private static final String SPOOL_DIR_NAME = "secureai-audit-spool";
    /** File prefix used for spool chunks. */
    private static final String WRITER_PREFIX = "gateway";

    /** Roll over to a fresh chunk once the current one would exceed this size. */
    private static final long CHUNK_MAX_BYTES = 256L * 1024 * 1024;

    /** Hard ceiling on the spool folder. Past this, new spills are discarded
        and logged at error level. */
    private static final long FOLDER_MAX_BYTES = 10L * 1024 * 1024 * 1024;

    /**
     * Volatile so the unlocked first check in instance() never sees a half-constructed spool.
     */
    private static volatile McpAuditSpool instance;

    private final File dir;
    private final Object writeLock = new Object();
    /** Chunk currently accepting writes. Re-resolved when missing or full.
        Only touched inside {@link #writeLock}. */
    private File currentChunk;

    private McpAuditSpool() {
        // The directory is resolved once per JVM, so later changes to the spool system properties
        // are not picked up.
        dir = resolveDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building a spool.
     */
    public static McpAuditSpool instance() {
        if (instance == null) {
            synchronized (McpAuditSpool.class) {
                if (instance == null) {
                    instance = new McpAuditSpool();
                }
            }
        }
        return instance;
    }

    private static File resolveDir() {
        // 1. Explicit override wins.
        String override = System.getProperty(SPOOL_DIR_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        // 2. server.home -> $server.home/logs, else the JVM temp dir.
        String home = System.getProperty("server.home");
        File base = (home != null && !home.isEmpty())
                ?  new File(home, "logs")
                : new File(System.getProperty("java.io.tmpdir"));
        // 3. Spool sub-folder.
        return new File(base, SPOOL_DIR_NAME);
    }

    /**
     * Append the {@code ndjson} bytes to the current chunk file.
     * New filename on first write OR when the current chunk is at capacity.
     *
     * <p>Discards the write when the spool folder is at the
     * {@link #FOLDER_MAX_BYTES} cap.
     */
    public void spill(byte[] ndjson, long recordCount) {
        if (ndjson == null || ndjson.length == 0) {
            return;
        }
        // One lock covers the cap check, chunk choice and append, so two spills cannot both pass
        // the cap or interleave bytes in one chunk.
        synchronized (writeLock) {
            // Capacity gate.
            if (folderSize() >= FOLDER_MAX_BYTES) {
                log.error("Audit spool at cap ({} bytes); discarding {} records",
                        FOLDER_MAX_BYTES, recordCount);
                return;
            }

            File chunk = chunkFor(ndjson.length);
            // Append mode keeps earlier batches when a chunk is reopened by a later spill.
            try (FileOutputStream fos = new FileOutputStream(chunk, /*append*/ true)) {
                fos.write(ndjson);
                fos.flush();
                // flush() only hands the bytes to the OS. sync() forces them to disk before the
                // lock is released.
                fos.getFD().sync();  // fsync — durable across crash
            } catch (Exception e) {
                // The failure is logged and swallowed, so the caller is never told the batch was
                // lost.
                log.error("Audit spool write failed ({} records lost)", recordCount, e);
            }
        }
    }

    /**
     * Return the chunk to write the next batch into. Rolls to a fresh file
     * when there is no current chunk, the current one disappeared, or
     * appending {@code incomingBytes} bytes would push it past
     * {@link #CHUNK_MAX_BYTES}. Caller must hold {@link #writeLock}.
     */
    private File chunkFor(int incomingBytes) {
        // For example, a chunk at 255MB plus a 2MB batch rolls to a new file. A batch over 256MB
        // still goes alone into a fresh chunk.
        if (currentChunk == null
                || !currentChunk.exists()
                || currentChunk.length() + incomingBytes > CHUNK_MAX_BYTES) {
            // Millis plus nanoTime keeps names distinct when two rolls fall in the same
            // millisecond.
            currentChunk = new File(dir, WRITER_PREFIX + "-"
                    + System.currentTimeMillis() + "-" + System.nanoTime()
                    + ".ndjson");
        }
        return currentChunk;
    }

    /** Sum of every file's size in the spool folder, used to enforce {@link #FOLDER_MAX_BYTES}. */
    private long folderSize() {
        File[] files = dir.listFiles();
        // listFiles() returns null when the folder is missing or unreadable. That counts as empty,
        // so spills go ahead.
        if (files == null) return 0;
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        return total;
    }
}
