/*
 * Queues compressed log files from the agent's temp directory and uploads them to the log server,
 * deleting each file once it is uploaded or judged unusable. Files sit in a shared concurrent map
 * keyed by file, which holds a close time (-1 while the file is still open) and a size.
 * Per-log-type counters track the count and bytes of the closed files in the queue. init schedules
 * run every minute: the first run that finds dynamic config scans the directory, then each run
 * walks the map and lets processUpload decide, file by file, whether to wait, drop it or send it
 * through uploadFile. A run stops at the first failed upload or at its per-schedule limit.
 */
package com.zoho.logs.logclient.v2.upload;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfigManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.mime.AbstractContentBody;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.mime.FileBody;
import com.zoho.logs.shaded.org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUploadAPI {

    /**
     * Form field names of the multipart upload request.
     */
    public static class Params {
        private static final String WAR_NAME = "warName";
        private static final String SERVICE = "service";
        private static final String APPNAME = "appname";
        private static final String FILE    = "file";
        private static final String LOGTYPE = "logtype";
    }

    private static final Logger LOGGER = Logger.getLogger(FileUploadAPI.class.getName());
    private static final String UPLOAD_DIR = "temp";
    public static final String FULL_UPLOAD_DIR = AgentDynamicConfigManager.FULL_CONFIG_DIR + "/" + UPLOAD_DIR;
    /**
     * The directory scan picks up any name that ends in one of the compression types' extensions.
     */
    private static final List<String> FILE_EXTENSION_TO_LOAD = Arrays.stream(AgentConfig.CompressionType.values()).map(AgentConfig.CompressionType::getExtension).collect(ImmutableList.toImmutableList());
    /**
     * Five minutes (300,000 ms): added to a scanned file's last-modified time to make its close
     * time, and also the wait before an empty file is deleted.
     */
    private static final long UPLOAD_FILE_WAIT_TIME = 5 * 60 * 1000;
    /**
     * A close time of -1 marks an open file: processUpload skips it and the counters leave it out.
     */
    private static final Map<File, ArrayList<Long>> FILES_TO_BE_UPLOADED = Maps.newConcurrentMap(); // For a file, the first element in list contains closing time and second contains the file size
    private static final int SCHEDULE_TIME_IN_MINUTES = 1;
    /**
     * Set after the first run that gets past the config check, so the directory scan happens only
     * once.
     */
    private static boolean isInitCompleted = false;
    /**
     * Files whose log type had no config on an earlier pass; a second miss after their postponed
     * close time deletes them.
     */
    private static List<File> retryFileList = new ArrayList<>();
    /**
     * For each log type, index 0 counts queued closed files and index 1 sums their bytes.
     */
    private static Map<String, ArrayList<Counter>> logTypeVsCounter = new HashMap<>();



    /**
     * run is scheduled through AgentScheduleManager with a one-minute initial delay and a
     * one-minute delay; nothing is uploaded until init is called.
     */
    public static void init() {
        AgentScheduleManager.scheduleWithFixedDelay(FileUploadAPI::run, SCHEDULE_TIME_IN_MINUTES, SCHEDULE_TIME_IN_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * A missing or unreadable directory makes listFiles return null, and the method then does
     * nothing.
     */
    static void loadExistingFiles() {
        LOGGER.log(Level.INFO, "Loading existing files from {0}", FULL_UPLOAD_DIR);
        File uploadDir = new File(FULL_UPLOAD_DIR);
        File[] filteredFiles = uploadDir.listFiles((dir, name) -> FILE_EXTENSION_TO_LOAD.stream().anyMatch(name::endsWith));
        if (filteredFiles == null) {
            return;
        }
        for (File filteredFile : filteredFiles) {
            // An entry with close time -1 is a file still being written, so the scan leaves it
            // alone. Any other file gets lastModified plus five minutes as its close time, so a
            // file modified at 10:00 becomes eligible at 10:05.
            if (!FILES_TO_BE_UPLOADED.containsKey(filteredFile) || FILES_TO_BE_UPLOADED.get(filteredFile).get(0) != -1) { // Don't override files which are still running
                addFileEntry(filteredFile, filteredFile.lastModified() + UPLOAD_FILE_WAIT_TIME);
            }
        }
    }

    public static void addFileEntry(File file, long closeTime) {
        // Keeps the later close time: an existing entry with a greater close time wins, so -1
        // never replaces a real time, but a real time does replace -1. The size is read from disk
        // at this call.
        if (FILES_TO_BE_UPLOADED.containsKey(file) && FILES_TO_BE_UPLOADED.get(file).get(0) > closeTime) {
            return;
        }
        LOGGER.log(Level.INFO, "Added file {0} with close time {1}.", new Object[]{file.getName(), DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(closeTime)});
        ArrayList<Long>fileTimeAndSize = new ArrayList<>();
        fileTimeAndSize.add(closeTime);
        fileTimeAndSize.add(file.length());
        ArrayList<Long> previous = FILES_TO_BE_UPLOADED.put(file, fileTimeAndSize);
        // The counters move rather than only grow, so each file is counted once. Replacing a
        // closed 2000-byte entry with a closed 3000-byte one leaves the count unchanged and adds
        // 1000 bytes.
        if (previous != null && previous.get(0) != -1) {
            decrementCounter(getLogType(file), previous.get(1));
        }
        if (closeTime != -1) {
            checkAndIncCounter(getLogType(file), file.length());
        }
    }

    private static void run() {
        if (!AgentConfigManager.isAgentdynamicConfigAvailable()) {
            return;
        }
        if (!isInitCompleted) {
            loadExistingFiles();
            isInitCompleted = true;
        }
        int fileToBeUploadCountForThisSchedule = AgentConfigManager.getNumberOfFilesToBeUploadedPerSchedule();
        int filesToBeUploaded = FILES_TO_BE_UPLOADED.size();
        if (filesToBeUploaded == 0 || fileToBeUploadCountForThisSchedule == 0) {
            return;
        }
        // A limit of exactly 10 is read as 10% when more than 100 files wait, capped at 100: 450
        // files give 45 and 2000 give 100, while 100 or fewer files keep the limit at 10.
        if (filesToBeUploaded > 100 && fileToBeUploadCountForThisSchedule == 10) { // 10%
            fileToBeUploadCountForThisSchedule = Math.min(filesToBeUploaded * 10 / 100, 100);
        }
        int uploadedCount = 0;
        // The map is concurrent, so entries can be removed through this iterator during the walk;
        // files come in the map's order, not by close time.
        Iterator<Map.Entry<File, ArrayList<Long>>> iterator = FILES_TO_BE_UPLOADED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<File, ArrayList<Long>> fileAndTime = iterator.next();
            // t1 says the file was uploaded; t2 says whether the walk may go on, and it is false
            // only after a failed upload.
            Tuple<Boolean, Boolean> statusAndReason = processUpload(fileAndTime, iterator);
            if (statusAndReason.t1()) { // Upload success
                uploadedCount++;
            }
            if (!statusAndReason.t2() || fileToBeUploadCountForThisSchedule <= uploadedCount) { // Stop when an upload failed or the limit for this schedule is reached
                break;
            }
        }
    }

    /**
     * Applies the rules below in order and acts on the first that matches. Entries are removed
     * only through the given iterator, and each removal also decrements that file's counters.
     */
    private static Tuple<Boolean, Boolean> processUpload(Map.Entry<File, ArrayList<Long>> fileAndTime, Iterator<Map.Entry<File, ArrayList<Long>>> iterator){
        if (!fileAndTime.getKey().exists()) {
            LOGGER.log(Level.FINE, "File {0} not present, so skipping the import", fileAndTime.getKey().getAbsolutePath());
            decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            iterator.remove();
            return new Tuple<>(false, true);
        }
        if (fileAndTime.getValue().get(0) == -1) {
            LOGGER.log(Level.FINE, "{0} File not closed yet.", fileAndTime);
            return new Tuple<>(false, true);
        }
        long currentTimeMillis = DateUtil.getCurrentTimeMillis();
        if (fileAndTime.getValue().get(0) > currentTimeMillis) {
            LOGGER.log(Level.FINE, "{0} File not uploaded as time for upload is not yet reached", fileAndTime);
            return new Tuple<>(false, true);
        }
        // An empty file waits until five minutes after its last modification, then it is deleted
        // and dropped without being uploaded.
        if (fileAndTime.getKey().length() == 0L) {
            LOGGER.log(Level.FINE, "File {0} size is zero, Checking for last modified time", fileAndTime.getKey());
            long lastModifiedTime = fileAndTime.getKey().lastModified();
            lastModifiedTime += UPLOAD_FILE_WAIT_TIME;
            if (lastModifiedTime > currentTimeMillis) {
                LOGGER.log(Level.FINE, "File {0} size is zero, but last modified time is comparable with System.currentTimeMillis, so waiting for some mins", fileAndTime.getKey());
                return new Tuple<>(false, true);
            }
            decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            iterator.remove();
            boolean status = fileAndTime.getKey().delete();
            LOGGER.log(Level.INFO, "File {0} deleted as the size is zero even after wait time. ", new Object[]{fileAndTime.getKey(), status});
            return new Tuple<>(false, true);
        }
        String fileName = fileAndTime.getKey().getName();
        // Names need at least two underscores for the three next() calls. 'proj_svc_access_1.gz'
        // gives proj, svc and access, while 'proj_svc_access.gz' gives access.gz as the log type.
        Iterator<String> split =  Splitter.on('_').split(fileName).iterator();
        String project = split.next();
        String service = split.next();
        String logType = split.next();
        // A mismatch in project or service deletes the file only when both configured names are
        // set.
        if (StringUtil.isNotEmptyOrNull(LogAPI.PROJECT_NAME) && StringUtil.isNotEmptyOrNull(LogAPI.SERVICE_NAME) &&
                (!project.equals(LogAPI.PROJECT_NAME) || !service.equals(LogAPI.SERVICE_NAME))) {
            decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            boolean status = fileAndTime.getKey().delete();
            LOGGER.log(Level.INFO, "Invalid service / project file deleted. FileName {0}, File delete status {1}.", new Object[]{fileName, status});
            iterator.remove();
            return new Tuple<>(false, true);
        }
        if (!AgentConfigManager.isLogTypeConfAvailable(logType)) {
            // On the first miss the file joins retryFileList and its close time moves one minute
            // later, so the future-time check skips it for about a minute. The next pass that
            // finds it past that time and still without config deletes it.
            if (retryFileList.contains(fileAndTime.getKey()) && fileAndTime.getValue().get(0) < currentTimeMillis) {
                retryFileList.remove(fileAndTime.getKey());
                decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
                boolean status = fileAndTime.getKey().delete();
                LOGGER.log(Level.INFO, "Invalid logtype {0} file deleted. FileName {1}, File delete status {2}.", new Object[]{logType, fileName, status});
                iterator.remove();
            } else {
                retryFileList.add(fileAndTime.getKey());
                LOGGER.log(Level.FINE, "{0} Logtype config not available. Waiting for 5 minutes.", logType);
                ArrayList<Long> fileTimeAndSize = fileAndTime.getValue();
                // The list is changed in place, so put stores the same object again; the size and
                // the counters stay unchanged.
                fileTimeAndSize.set(0, fileAndTime.getValue().get(0) + 60 * 1000);
                FILES_TO_BE_UPLOADED.put(fileAndTime.getKey(), fileTimeAndSize);
            }
            return new Tuple<>(false, true);
        }
        int numberOfDays = AgentDynamicConfigManager.getRetentionDays(logType);
        if (numberOfDays > 0) {
            // Files whose close time is older than the retention are dropped, for example 7 days
            // after close for a 7-day retention. The (long) cast keeps the product out of int
            // range: 25 days of milliseconds is 2,160,000,000, which would overflow an int.
            long dataDeletionTime = fileAndTime.getValue().get(0) + (long) 24 * 60 * 60 * 1000 * numberOfDays;
            if (currentTimeMillis > dataDeletionTime) {
                decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
                boolean status = fileAndTime.getKey().delete();
                LOGGER.log(Level.INFO, "Old file trying to get uploaded. So deleting ", new Object[]{fileName, status});
                iterator.remove();
                return new Tuple<>(false, true);
            }
        }
        // On success the entry is removed, the file deleted and the delay from close time to now
        // logged. On failure the entry stays for a later run, and t2 is false so run stops.
        if (uploadFile(new FileBody(fileAndTime.getKey()), fileAndTime.getKey().getName(), project, service, logType)) {
            decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            iterator.remove();
            boolean status = fileAndTime.getKey().delete();
            long delay = DateUtil.getCurrentTimeMillis() - fileAndTime.getValue().get(0);
            LOGGER.log(Level.INFO, "{0} file is uploaded successfully with {1}ms delay and {2} from the appserver. Hence, users might experience a delay of {3} in logs search.", new Object[]{fileName, delay, status ? "deleted" : "not deleted", DateUtil.humanReadableCorrected(delay)});
            return new Tuple<>(true, true);
        }
        return new Tuple<>(false, false);
    }

    /**
     * Posts one file with its project, service and log type as a multipart form and returns true
     * only on a success response. Failure responses and exceptions are logged and reported as
     * false, not thrown.
     */
    public static boolean uploadFile(AbstractContentBody fileContentBody, String fileName, String project, String service, String logType) {
        HttpPost post = null;
        try {
            // External agents use the default upload URL; other agents use the configured upload
            // domain when it is set and fall back to the upload IP.
            if (AgentConfigManager.isExternal()) {
                post = new HttpPost(AgentConnectionManager.UrlType.FILE_UPLOAD.getUrl());
            } else {
                if (StringUtil.isNotEmptyOrNull(AgentConfigManager.getAgentDynamicConfig().getFileUploadDomain())) {
                    post = new HttpPost(AgentConnectionManager.UrlType.FILE_UPLOAD.getUrl(AgentConfigManager.getAgentDynamicConfig().getFileUploadDomain()));
                } else {
                    post = new HttpPost(AgentConnectionManager.UrlType.FILE_UPLOAD.getUrl(AgentConfigManager.getAgentDynamicConfig().getIPToUpload()));
                }
            }
            final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody(Params.APPNAME, project);
            builder.addTextBody(Params.SERVICE, service);
            builder.addTextBody(Params.LOGTYPE, logType);
            if (StringUtil.isNotEmptyOrNull(Util.getWarName())) {
                builder.addTextBody(Params.WAR_NAME, Util.getWarName());
            }
            builder.addPart(Params.FILE, fileContentBody);

            post.setEntity(builder.build());

            final CustomHttpResponse response = AgentConnectionManager.execute(post);
            if (response.isSuccess()) {
                return true;
            }
            LOGGER.log(Level.WARNING, "Upload for {0} failed with status {1}- {2}.", new Object[]{fileName, response.getStatusCode(), response.getResponseBody()});
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "Exception {0} while uploading {1}.", new Object[]{ioe, fileName});
        } catch (Exception e) {
            // Exceptions that AgentConnectionManager recognises are logged at INFO and any others
            // at SEVERE; both cases return false.
            if (AgentConnectionManager.isKnownException(e)) {
                LOGGER.log(Level.INFO, "Unable to contact logserver due to {0}. Files will be uploaded in the next try and this won't cause any data loss.", e.toString());
            } else {
                LOGGER.log(Level.SEVERE, "Exception {0} while uploading {1}.", new Object[]{e, fileName});
            }
        }
        return false;
    }

    /**
     * Builds the group, type and name labels that identify one metric.
     */
    private static Map<String, String> getMetricsName(String group, String logType, String name) {
        Map<String, String> metricsName = new HashMap<>();
        metricsName.put("group", group);
        metricsName.put("type", logType);
        metricsName.put("name", name);
        return metricsName;
    }

    // Returns the third '_'-separated part of the file name
    private static String getLogType(File file) {
        String name = file.getName();
        int len = name.length();
        // Matches the third part found by Splitter in processUpload. 'proj_svc_access_1.gz' has
        // underscores at 4, 8 and 15, which gives substring(9, 15), that is access. With no third
        // underscore endIdx stays 0 and the part runs to the end of the name; with fewer than two
        // underscores both indexes stay 0 and the result is empty.
        int startIdx = 0, endIdx = 0;
        int underscoreCount = 0;
        for (int i = 0; i < len; i++) {
            if (name.charAt(i) == '_') {
                if (++underscoreCount == 2) {
                    startIdx = i + 1;
                }
                if (underscoreCount == 3) {
                    endIdx = i;
                    break;
                }
            }
        }
        return name.substring(startIdx, endIdx < startIdx ? len : endIdx);

    }

    /**
     * On the first file of a log type, both counters are created through LogAPI.metricCount with 1
     * and the size as their values. If creation throws, nothing is stored, so a later call tries
     * to create them again.
     */
    private static void checkAndIncCounter(String logType, long size) {
        if (logTypeVsCounter.containsKey(logType)) {
            logTypeVsCounter.get(logType).get(0).inc();
            logTypeVsCounter.get(logType).get(1).inc(size);
        } else {
            try {
                ArrayList<Counter> counter = new ArrayList<>();
                Counter fileCounter = LogAPI.metricCount(getMetricsName("fileupload", logType, "fileCount" ), 1, false);
                Counter fileSizeCounter = LogAPI.metricCount(getMetricsName("fileupload", logType, "fileSize" ), size, false);
                counter.add(fileCounter);
                counter.add(fileSizeCounter);
                logTypeVsCounter.put(logType, counter);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Undoes checkAndIncCounter for one file; a log type that has no counters yet is ignored.
     */
    private static void decrementCounter(String logType, long size) {
        if (logTypeVsCounter.containsKey(logType)) {
            logTypeVsCounter.get(logType).get(0).dec();
            logTypeVsCounter.get(logType).get(1).dec(size);
        }
    }
}
