/*
 * A worker thread that turns finished log batches into compressed upload files. Each processor
 * waits in LogUploadQueue.dequeue for a batch, zips it through UploadableFile, and passes the
 * result to the shared FileUploadQueue. If that queue already holds more than the configured
 * number of files, the new file is first written to the local logs directory instead of staying in
 * memory. The thread ends only when dequeue returns null, which happens after the source queue is
 * closed and drained.
 */
package com.zoho.log360.casb.crps.logger.audit.logupload;

import com.zoho.log360.casb.crps.logger.audit.AuditLogProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogProcessor extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(LogProcessor.class);

    /**
     * Read once when the class is initialised, and shared by every processor.
     */
    private static final int MAX_LOG_FILES_IN_MEMORY = AuditLogProps.props().maxLogFilesInMemory();

    private final LogUploadQueue enqueuer;
    
    private final FileUploadQueue fileUploadQueue;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void run()
    {
        for (;;) 
        {
            try 
            {
                LogUploadQueue.LogData logData = enqueuer.dequeue();
                if (logData == null) 
                {
                    SERVER.warn("LogData null received. destroying");
                    return;
                }

                // Any exception from compressing or writing is logged below and the loop continues
                // with the next batch, so one bad batch does not end the thread.
                enqueueForUpload(logData.logStream(), logData.noOfLogs());

            } 
            catch (Exception e)
            {
                SERVER.error("Exception while processing upload log", e);
            }
        }
    }

    private void enqueueForUpload(ByteArrayOutputStream logStream, long noOfLogs) throws IOException
    {
        long uid = fileUploadQueue.getNewUid();
        UploadableFile upFile = new UploadableFile(logStream, uid, fileUploadQueue.getLogsPath(), AuditLogProps.props().localLogsPath(), noOfLogs);

        // Too many files held in memory: write this one to disk
        if (fileUploadQueue.size() > MAX_LOG_FILES_IN_MEMORY) 
        {
            // flush writes the zip bytes to the local file and drops the in-memory copy; the file
            // is enqueued either way.
            upFile.flush();
        }

        fileUploadQueue.enqueue(upFile);
    }

    public LogProcessor(LogUploadQueue enqueuer, FileUploadQueue fileUploadQueue)
    {
        this.enqueuer = enqueuer;
        this.fileUploadQueue = fileUploadQueue;
    }
}
