/*
 * Keeps a local copy of the managed apps config in step with an object in Stratus and reloads the
 * in-memory cache after each update. start schedules run on a single-thread executor, first at
 * once and then six hours after each run ends. Each run sends a HEAD request for the object and,
 * only if it exists, downloads it to a temp file beside the target. It then renames the temp file
 * over the target in one atomic step and calls ManagedAppsCache.loadFromFile. Failures are logged
 * and swallowed, so the old file and cache stay in use until a later run succeeds.
 */
package com.zoho.log360.casb.crps.filters.managedapps;

import com.zoho.log360.casb.crps.config.props.PathProps;
import com.zoho.log360.casb.crps.services.Service;
import com.zoho.log360.casb.crps.stratus.StratusGetObjectBuilder;
import com.zoho.log360.casb.crps.stratus.StratusHeadObjectBuilder;
import com.zoho.log360.casb.crps.stratus.StratusProps;
import com.zoho.stratus.sdk.rest.model.StratusObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Poller for downloading the managed apps config file from Stratus at regular
 * intervals.
 */
public class ManagedAppPoller implements Runnable, Service {

    private static final Logger log = LoggerFactory
            .getLogger(ManagedAppPoller.class);
    private static final Logger SERVER;

    private static final long INITIAL_DELAY = 0L;
    /**
     * In minutes, as passed to scheduleWithFixedDelay: 6 * 60 = 360 minutes, or six hours between
     * the end of one run and the start of the next.
     */
    private static final long DELAY = 6 * 60L;

    private static final String BUCKET = StratusProps.props().logBucket();
    private static final String TEMP_FILE = ".tmp";

    private static final String TARGET_FILE_PATH = PathProps.props().managedAppsConfig();
    /**
     * The target path with ".tmp" appended, so the temp file sits in the target's directory and
     * both stay on one file system for the atomic move.
     */
    private static final String TEMP_FILE_PATH = PathProps.props().managedAppsConfig() + TEMP_FILE;
    private static final String STRATUS_PATH = StratusProps.props().managedAppsPath();

    static {
        SERVER = LoggerFactory.getLogger("SERVER_OUT");
    }

    private ScheduledFuture<?> scheduledFuture;
    /**
     * With one thread and a fixed delay, runs never overlap, so two downloads cannot write the
     * temp file at the same time.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
            1);

    @Override
    public boolean start() throws Exception {

        // The future is kept so stop can cancel it; each call to start schedules another task and
        // overwrites this field.
        scheduledFuture = executor.scheduleWithFixedDelay(this, INITIAL_DELAY, DELAY, TimeUnit.MINUTES);
        return true;

    }

    @Override
    public void stop() throws Exception {
        if (scheduledFuture != null) {
            // Passing false lets a run already in progress finish; the executor thread itself is
            // not shut down here.
            scheduledFuture.cancel(false);
        }

    }

    @Override
    public void run() {

        SERVER.info("Managed apps config polling task started at: {}", LocalDateTime.now());

        // When the HEAD lookup finds no object, the download is skipped and the current file and
        // cache stay as they are.
        if (isManagedAppsConfigAvailable()) {
            try {
                var downloadStratusBuilder = new StratusGetObjectBuilder();
                downloadStratusBuilder.bucketName(BUCKET);
                downloadStratusBuilder.key(STRATUS_PATH);
                downloadStratusBuilder.includeMeta(true);

                File targetFile = new File(TARGET_FILE_PATH);
                File tempFile = new File(TEMP_FILE_PATH);

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile))) {
                    try (InputStream inputStream = downloadStratusBuilder.execute().getContentStream()) {
                        try (BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(inputStream))) {
                            String line;
                            // readLine strips line endings, so the temp file holds the object's
                            // lines joined with no separators.
                            while ((line = bufferedReader.readLine()) != null)
                                writer.write(line);
                            writer.flush();
                        } catch (IOException e) {
                            SERVER.error("Exception occurred while writing managed apps config to file: {}",
                                    e.getMessage());
                            // Each catch rethrows, so a read or write failure is logged by every
                            // enclosing handler, including the one that names the move, before it
                            // reaches the outer catch-all.
                            throw e;
                        }
                    } catch (IOException e) {
                        SERVER.error("Exception occurred while reading managed apps config from Stratus: {}",
                                e.getMessage());
                        throw e;
                    }
                    // Readers of the target path see either the old file or the complete new one,
                    // never a partial download.
                    Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    SERVER.error("Exception occurred while moving managed apps config from temp to target file: {}",
                            e.getMessage());
                    throw e;
                }
                // The cache is reloaded only after the move succeeded, so it parses the finished
                // file.
                ManagedAppsCache.loadFromFile();
                SERVER.info("Managed apps config successfully downloaded and loaded from Stratus");
            } catch (Exception e) {
                // Catching everything here keeps any exception from escaping run, which under
                // scheduleWithFixedDelay would suppress all later runs.
                SERVER.error("Failed to download managed apps config from Stratus: {}", e.getMessage(), e);
            }
        }
        SERVER.info("Managed apps config polling task completed at: {}", LocalDateTime.now());
    }

    private boolean isManagedAppsConfigAvailable() {
        StratusHeadObjectBuilder headBuilder = new StratusHeadObjectBuilder();
        headBuilder.bucketName(BUCKET);
        headBuilder.key(STRATUS_PATH);
        // A present Optional from the HEAD request means the object exists in the bucket; its
        // metadata is not otherwise used.
        Optional<StratusObject> response = headBuilder.execute();
        return response.isPresent();
    }

}
