/*
 * Collects JSON log records into newline-delimited batches and feeds them to a pool of
 * LogProcessor threads. enqueue appends each record to the current stream. Once the stream is over
 * the byte limit or reaches the log-count limit, takeToProcessor moves it into logsList, and a
 * scheduled task does the same periodically so partial batches are not held indefinitely. The
 * current stream, its count, logsList and isClosed are guarded by this object's monitor, with
 * wait/notifyAll linking producers blocked on a full logsList to processors blocked in dequeue.
 * start must run before close, which cancels the future start creates.
 */
package com.zoho.log360.casb.crps.logger.audit.logupload;

import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.logger.audit.AuditLogProps;
import com.zoho.log360.casb.crps.services.Service;
import com.zoho.log360.casb.crps.stratus.StratusProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUploadQueue implements Runnable, Service
{
    private static final Logger log = LoggerFactory.getLogger(LogUploadQueue.class);

    private static final AuditLogProps AUDIT_LOG_PROPS = AuditLogProps.props();

    private static final StratusProps STRATUS_PROPS = StratusProps.props();

    private static final int MAXBYTES_PER_FILE = AUDIT_LOG_PROPS.maxBytesPerFile();

    private static final int MAXLOGS_PER_FILE = AUDIT_LOG_PROPS.maxLogsPerFile();

    private static final int MAX_PROCESSORS = AUDIT_LOG_PROPS.numProcessors();

    private static final int BLOCK_QUEUE_SIZE = AUDIT_LOG_PROPS.maxQueueSize();

    private static final String LOGS_PATH = STRATUS_PROPS.logsPath();

    private static final int NUM_SCHEDULERS = AUDIT_LOG_PROPS.numSchedulers();

    private static final long INITIAL_DELAY = AUDIT_LOG_PROPS.initialDelay();

    private static final long DELAY = AUDIT_LOG_PROPS.delay();

    private static final String NEW_LINE = "\n";

    /**
     * Finished batches waiting for a processor. enqueue blocks while this holds BLOCK_QUEUE_SIZE
     * or more entries, but the scheduled task adds without waiting, so it can grow past that size.
     */
    private final List<LogData> logsList = new ArrayList<>();

    private final FileUploadQueue fileUploader;

    private final List<LogProcessor> logProcessors = new ArrayList<>();

    private final ScheduledThreadPoolExecutor scExecuter = new ScheduledThreadPoolExecutor(NUM_SCHEDULERS);

    private ScheduledFuture<?> scheduledFuture;

    /**
     * The batch currently being filled; it is replaced with a fresh stream each time it is handed
     * off, so a handed-off stream is not written to again here.
     */
    private ByteArrayOutputStream logStream = new ByteArrayOutputStream();

    private long noOfLogs;

    private boolean isClosed;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    public LogUploadQueue(CasbController casbController) 
    {
        // Each instance uploads under its own directory: the logs path plus a random UUID with its
        // hyphens removed, which leaves 32 hex characters.
        fileUploader = new FileUploadQueue(
            LOGS_PATH + "/" + UUID.randomUUID().toString().replace("-", ""), 
            casbController
        );

        // Processors are only created here; start() launches them.
        for (int i = 0; i < MAX_PROCESSORS; i++) 
        {
            LogProcessor newProc = new LogProcessor(this, fileUploader);
            logProcessors.add(newProc);
        }
    }

    @Override
    public boolean start() 
    {
        fileUploader.start();
        logProcessors.forEach(Thread::start);
        scheduledFuture = scExecuter.scheduleWithFixedDelay(this, INITIAL_DELAY, DELAY, TimeUnit.SECONDS);
        return true;
    }

    @Override
    public void stop() throws InterruptedException
    {
        SERVER.debug("LogUploadQueue stopped");
        fileUploader.stop();
        close();
    }

    public synchronized void enqueue(JSONObject json) throws IOException, InterruptedException
    {
        ensureQueueable(json);

        // Check if the stream can be taken to processor
        if (readyForUpload())
        {
            // Waiting inside takeToProcessor releases the monitor, so close() can run meanwhile;
            // the check is repeated so no record is written after closing.
            takeToProcessor(true);
            ensureQueueable(json);
        }

        // Each record becomes one line, so noOfLogs matches the line count of the batch.
        byte[] log = json.toString().getBytes();
        logStream.write(log);
        logStream.write(NEW_LINE.getBytes());
        noOfLogs += 1;
    }

    public synchronized LogData dequeue() throws InterruptedException
    {
        // Returns null only once the queue is closed and logsList is empty, which LogProcessor
        // treats as its signal to exit; batches left at close are still handed out first.
        while(!isClosed && logsList.size() == 0) 
            wait();
        
        // Wakes producers waiting in takeToProcessor for room in logsList.
        notifyAll();
        return logsList.size() > 0 ? logsList.remove(0) : null;
    }

    private boolean readyForUpload()
    {
        // This is checked before a record is written, so a batch can exceed MAXBYTES_PER_FILE by
        // one record. With a limit of 1000 logs, the 1001st enqueue moves the 1000-record batch
        // out before writing.
        return logStream.size() > MAXBYTES_PER_FILE || noOfLogs == MAXLOGS_PER_FILE;
    }

    private synchronized void takeToProcessor(boolean wait) throws InterruptedException
    {
        // When wait is true, the caller blocks while logsList is full; close sets isClosed and
        // notifies, which ends the wait.
        while(wait && !isClosed && logsList.size() >= BLOCK_QUEUE_SIZE) 
            wait();
        
        // An empty stream is never handed off, so periodic runs with no new records add nothing.
        if (logStream.size() > 0) 
        {
            logsList.add(
                new LogData(logStream, noOfLogs)
            );

            logStream = new ByteArrayOutputStream();
            noOfLogs = 0;

            notifyAll();
        }
    }

    private void ensureQueueable(JSONObject jsonObject) 
    {
        if (isClosed) throw new IllegalStateException("Enqueuer closed");
        if (jsonObject == null) throw new IllegalArgumentException("Expecting non-null object");
    }

    public void close() throws InterruptedException
    {
        if (isClosed)
        {
            SERVER.warn("LogsUploadQueue already closed!");
        }

        // The periodic task is stopped first so that no scheduled take runs while the final batch
        // is moved and the queue is closed.
        scheduledFuture.cancel(false);
        scExecuter.shutdown();

        synchronized (this) 
        {
            // The last partial batch is moved before isClosed is set, so processors still receive
            // it before dequeue starts returning null.
            takeToProcessor(true);

            isClosed = true;
            notifyAll();
        }

        // Joining every processor ensures all batches have reached fileUploader before it is
        // closed.
        for (var logProcessor : logProcessors) 
        {
            try 
            {
                logProcessor.join();
            } 
            catch (InterruptedException e) 
            {
                SERVER.warn("Exception occured while closing LogsUploadQueue");
            }
        }

        fileUploader.close();
        SERVER.info("All threads joined in LogsUploadQueue");
    }

    @Override
    public void run()
    {
        try
        {
            // Passes false so the scheduler thread never blocks on a full logsList.
            takeToProcessor(false);
        }
        catch (Exception e)
        {
            SERVER.error(e.getMessage());
        }
    }

    @Data
    @Accessors(fluent = true)
    public class LogData
    {
        private final ByteArrayOutputStream logStream;
        private final long noOfLogs;
    }
}
