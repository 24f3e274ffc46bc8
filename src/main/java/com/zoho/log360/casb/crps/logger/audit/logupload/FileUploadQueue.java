/*
 * Keeps an ordered queue of zipped log files and uploads them to a Stratus bucket using a pool of
 * daemon threads. At construction it rescans the local log directory for numbered zip files left
 * behind earlier and queues them oldest first. It also carries the uid counter past the highest
 * number it found. Each uploader takes the head of the queue and keeps retrying that file until it
 * is uploaded, optionally notified to the controller, and deleted locally. Then it takes the next
 * one. Call order is construct, start, enqueue as files are produced, then close, which stops the
 * threads before flushing whatever is still queued.
 */
package com.zoho.log360.casb.crps.logger.audit.logupload;

import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.logger.audit.AuditLogProps;
import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.stratus.StratusProps;
import com.zoho.log360.casb.crps.stratus.StratusPutObjectBuilder;
import com.zoho.nebula.requests.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class FileUploadQueue implements FilenameFilter {
    private static final Logger log = LoggerFactory.getLogger(FileUploadQueue.class);

    /**
     * Read once when the class loads; later property changes don't alter the thread count.
     */
    private static final int MAX_UPLOADERS = AuditLogProps.props().numUploaders();

    private static final String FILE_CONTENT_TYPE = "application/zip";
    private static final String LOG_BUCKET_NAME = StratusProps.props().logBucket();
    private static final boolean CC_NOTIFY = AuditLogProps.props().ccNotify();

    private final CasbController casbController;
    private final String logsPath;
    private final File localDirectory;
    private final List<UploadableFile> uploadableFiles = new ArrayList<>();
    private final List<Uploader> runners = new ArrayList<>();
    /**
     * Seeded in accept() with the highest uid found on disk, so new files continue numbering above
     * it.
     */
    private final AtomicLong uid = new AtomicLong();
    /**
     * A scratch map used only while the constructor scans the directory; it sorts the found files
     * by uid and is cleared afterwards.
     */
    private final TreeMap<Long, UploadableFile> listFiles = new TreeMap<>();

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    private boolean isRunning;
    private boolean isClosed;

    public FileUploadQueue(String logsPath, CasbController casbController) {
        // logsPath must be assigned before the directory scan, because accept() reads it through
        // getLogsPath().
        this.logsPath = logsPath;
        this.casbController = casbController;

        // accept() collects the stored zip files into listFiles, ordered by uid
        localDirectory = new File(AuditLogProps.props().localLogsPath());
        localDirectory.mkdirs();
        // The filter is used only for its side effect: accept() records each zip and returns
        // false, so the returned array is empty and discarded.
        localDirectory.listFiles(this);

        // TreeMap iteration is ascending by uid, so the lowest-numbered (oldest) leftover files
        // are uploaded first.
        for(Map.Entry<Long, UploadableFile> entry : listFiles.entrySet())
            uploadableFiles.add(entry.getValue());
        listFiles.clear();
    }

    public synchronized void start() {
        // start the file uploaders
        if(!isRunning) {
            isRunning = true;
            for(int i=0; i<MAX_UPLOADERS; i++) {
                Uploader runner = new Uploader();
                runners.add(runner);
                // Daemon threads don't keep the JVM alive on their own.
                runner.setDaemon(true);
                runner.start();
            }
        }
    }

    /**
     * notifyAll wakes uploaders blocked in dequeue so they see isRunning false and return.
     * Interrupting breaks any two-minute or one-minute retry sleep, and join waits until each
     * thread has re-queued its unfinished file.
     */
    public void stop() {
        // stop the file uploaders
        if(isRunning) {
            isRunning = false;
            synchronized (this) {
                notifyAll();
            }
            for(Uploader runner : runners) {
                try {
                    runner.interrupt();
                    runner.join();
                } catch (InterruptedException e) {
                    SERVER.error("Interrupted Exception while stopping FileUploadQueue", e);
                }
            }
            runners.clear();
        }
    }

    @Override
    public boolean accept(File dir, String name) {
        if(name.endsWith(".zip")) {
            try {
                // The uid is the text before the first dot, so "42.zip" gives 42. A name like
                // "a.zip" throws NumberFormatException, which is logged, and that file is skipped.
                long currUid = Long.parseLong(name.substring(0, name.indexOf(".")));
                listFiles.put(currUid, new UploadableFile(currUid, getLogsPath(), dir.getPath() + File.separator + name));
                if(currUid > uid.get())
                    uid.set(currUid);
            } catch (Exception e) {
                SERVER.error("Exception while initializing stored block", e);
            }
        }
        return false;
    }

    public synchronized void enqueue(UploadableFile upFile) {
        if(isClosed) throw new RuntimeException("FileUploadQueue already closed!");
        if(upFile == null) throw new IllegalArgumentException("Expecting non-null object");

        // Appended at the tail, so files upload in the order they were enqueued, after any files
        // recovered from disk.
        uploadableFiles.add(upFile);

        this.notifyAll();
    }

    /**
     * Blocks until a file is queued or the queue is stopped. Once stopped it returns null even if
     * files remain, leaving them in the list for close() to flush.
     */
    private synchronized UploadableFile dequeue() throws InterruptedException {
        while(isRunning && uploadableFiles.size()<=0)
            this.wait();
        this.notifyAll();
        UploadableFile result;

        if(!isRunning)
            result = null;
        else if(uploadableFiles.size() > 0)
            result = uploadableFiles.remove(0);
        else
            throw new IllegalStateException("FileUploadQueue dequeue unexpected state");

        return result;
    }

    /**
     * Atomic, so concurrent callers get distinct values: with "42.zip" as the highest file on
     * disk, the first call returns 43.
     */
    public long getNewUid() {
        return uid.incrementAndGet();
    }

    public int size() {
        return uploadableFiles.size();
    }

    /**
     * Stopping first means every uploader has exited and returned its in-progress file to the
     * list, since isClosed is still false then. The flush loop therefore covers those files too. A
     * failed flush is logged and the loop moves on to the next file.
     */
    public void close() throws InterruptedException {
        if(isClosed)
            SERVER.warn("FileUploadQueue already closed!");
        stop();
        isClosed = true;
        SERVER.info("Flushing upload data to disk");
        for(UploadableFile file: uploadableFiles)
            try {
                file.flush();
            } catch (IOException e) {
                SERVER.error("Exception while flushing to disk", e);
            }
    }

    /**
     * The file variable keeps the current file across loop passes, so a failed upload or
     * notification retries the same file instead of taking a new one.
     */
    private class Uploader extends Thread {
        @Override
        public void run() {
            UploadableFile file = null;
            while(!this.isInterrupted() && isRunning) {
                try {
                    if(file == null) {
                        file = dequeue();
                        if (file == null) {
                            SERVER.warn("UploadFile null. destroying");
                            break;
                        }
                    }

                    StratusPutObjectBuilder stratusBuilder = new StratusPutObjectBuilder();
                    stratusBuilder.bucketName(LOG_BUCKET_NAME);
                    // The object key is the file's upload path, and replaceExisting lets a retried
                    // upload overwrite a partial or earlier copy.
                    stratusBuilder.key(file.getUploadFilePath());
                    stratusBuilder.contentType(FILE_CONTENT_TYPE);
                    stratusBuilder.replaceExisting();
                    stratusBuilder.metaData("NO_OF_LOGS", String.valueOf(file.getNoOfLogs()));

                    // In-memory files send their zip bytes directly. Others pass the file itself,
                    // which is read from local disk.
                    if (file.isInMemory()) {
                        stratusBuilder.content(file.getZipStreamBytes());
                    } else {
                        stratusBuilder.content(file);
                    }

                    Response response = stratusBuilder.execute();
                    SERVER.info("File upload for filePath: {} to stratus status: {}", file.getUploadFilePath(), response);
                    if (Objects.nonNull(response) && response.isSuccessful()) {
                        // If the notification fails, the file is kept and the whole upload is
                        // repeated after two minutes (120000 ms), because the continue skips both
                        // the delete and the reset.
                        if (CC_NOTIFY) {
                            try {
                                casbController.logUploadNotification(LOG_BUCKET_NAME, file.getUploadFilePath());
                            } catch (ProxyException exception) {
                                SERVER.error("Exception while sending logUploaded notification to Log360 Server", exception);
                                sleep(TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES));
                                continue; // try again
                            }
                        }
                        // Only disk-backed files have a local copy to remove.
                        if (!file.isInMemory())
                            Files.delete(file.toPath());
                        file = null;
                        continue;
                    } else {
                        // upload failed; retry the same file after a pause
                        sleep(TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES));
                        continue;
                    }
                } catch (InterruptedException e) {
                    // Thrown when a wait in dequeue or a retry sleep is interrupted. The loop
                    // exits when shutting down; otherwise it waits a minute and retries the same
                    // file.
                    SERVER.error("Exception while uploading log zip to stratus", e);
                    try {
                        if(this.isInterrupted() || !isRunning)
                            break;
                        else {
                            sleep(TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
                        }
                    } catch (InterruptedException ignore) { }
                } catch (FileNotFoundException e) {
                    // The file is dropped rather than retried, since its local copy can't be read.
                    SERVER.error("File not found while uploading log zip to stratus", e);
                    file = null;
                } catch (IOException e) {
                    // Only the delete after a successful upload throws this, so the file is not uploaded again.
                    SERVER.error("Exception while deleting uploaded log zip", e);
                    // The upload has already succeeded, so the file is dropped instead of being
                    // sent again.
                    file = null;
                }
            }
            // hand an unfinished file back to the queue
            if(file != null)
                enqueue(file);
        }
    }

}
