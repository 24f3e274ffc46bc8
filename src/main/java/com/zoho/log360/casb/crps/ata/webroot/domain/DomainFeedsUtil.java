/*
 * Persists the filtered domain feed to a local cache file and rebuilds the trie from that file at
 * startup. saveFilteredDomainCacheAsync serialises the apps and version on the caller's thread,
 * then hands the write to a single daemon writer thread, so writes run one at a time in submission
 * order. Each write goes to a .tmp file that is then renamed over the cache file.
 * initializeOnStartup reads the file back and installs a trie in DomainAppMapper.
 * insertAppDomainsIntoTrie is the routine both this startup path and the feed processor use to add
 * an app's domains.
 */
package com.zoho.log360.casb.crps.ata.webroot.domain;

import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainFeedsUtil {
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    // Create a shutdown hook to ensure the file writer is properly shut down
    static {
        // The hook is registered before FILE_WRITE_EXECUTOR is assigned; this works because the
        // hook only runs at JVM shutdown, after class initialisation has finished.
        Runtime.getRuntime().addShutdownHook(new Thread(DomainFeedsUtil::shutdownFileWriter, "DomainCacheWriter-Shutdown"));
    }

    // Single daemon thread that performs cache file writes
    private static final ExecutorService FILE_WRITE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DomainCacheWriter");
        // Daemon so a pending write does not keep the JVM alive; the shutdown hook gives queued
        // writes up to five seconds to finish before forcing them to stop.
        t.setDaemon(true);
        return t;
    });

    private static void shutdownFileWriter() {
        FILE_WRITE_EXECUTOR.shutdown();
        try {
            if (!FILE_WRITE_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                SERVER.warn("Domain cache writer did not terminate in time");
                FILE_WRITE_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            FILE_WRITE_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // Cache persistence methods - Async version
    static void saveFilteredDomainCacheAsync(JSONArray filteredApps, Long version) {
        // Create the JSON object immediately (not async part)
        JSONObject cacheObject = new JSONObject()
                .put("version", version)
                .put("apps", filteredApps);

        // Serialised now so later changes the caller makes to filteredApps cannot alter what gets
        // written.
        String jsonContent = cacheObject.toString();

        CompletableFuture.runAsync(() -> {
            saveFilteredDomainCacheSyncStatic(jsonContent);
        }, FILE_WRITE_EXECUTOR).exceptionally(throwable -> {
            SERVER.error("Failed to write domain cache asynchronously: {}", throwable.getMessage(), throwable);
            return null;
        });
    }

    // Static version for async file operations
    public static void saveFilteredDomainCacheSyncStatic(String jsonContent) {
        String cacheFilePath = TAConfigProps.props().csiDomainFile();
        File cacheFile = new File(cacheFilePath);
        // A failed write throws before the old cache file is touched, so only the .tmp copy can be
        // left partial.
        File tempFile = new File(cacheFilePath + ".tmp");

        File parentDir = cacheFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            // A failed mkdirs only warns; if the directory is still missing, the FileWriter below
            // throws.
            if (!parentDir.mkdirs()) {
                SERVER.warn("Failed to create parent directories for cache file: {}", cacheFilePath);
            }
        }

        try (FileWriter writer = new FileWriter(tempFile)) {
            writer.write(jsonContent);
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The old file is deleted first because File.renameTo can fail on some platforms when the
        // target exists.
        if (cacheFile.exists() && !cacheFile.delete()) {
            SERVER.warn("Could not delete old cache file, attempting rename anyway...");
        }

        // A failed rename leaves the new content only in the .tmp file.
        if (!tempFile.renameTo(cacheFile)) {
            SERVER.warn("Failed to rename temp file to cache file");
        }
    }

    // Startup initialization
    public static void initializeOnStartup() {
        try {
            String cacheFilePath = TAConfigProps.props().csiDomainFile();
            File cacheFile = new File(cacheFilePath);

            // With no cache file, the trie stays unset and lookups return null until a feed is
            // processed.
            if (cacheFile.exists()) {
                String cacheContent = readFile(cacheFile);
                JSONObject cacheJson = new JSONObject(cacheContent);
                JSONArray appsArray = cacheJson.getJSONArray("apps");
                DomainTrie trie = buildTrieFromAppsArray(appsArray);
                DomainAppMapper.updateTrie(trie);
            }
        } catch (Exception e) {
            // Any failure, such as a corrupt file, is logged and leaves the trie unchanged, so
            // startup continues.
            SERVER.error("Failed to initialize domain feeds on startup: {}", e.getMessage(), e);
        }
    }

    // Helper methods
    private static String readFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        try (FileReader fr = new FileReader(file);
             BufferedReader reader = new BufferedReader(fr)) {

            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }
        return content.toString();
    }

    private static DomainTrie buildTrieFromAppsArray(JSONArray appsArray) {
        DomainTrie trie = new DomainTrie();

        for (int i = 0; i < appsArray.length(); i++) {
            JSONObject appObj = appsArray.getJSONObject(i);
            String appName = appObj.optString("app_name", null);
            JSONArray domainsArray = appObj.optJSONArray("domains");

            // The supported-app filter is not applied again here, because entries saved by
            // saveFilteredDomainCacheAsync already passed it; apps without a name are skipped.
            if (appName == null || domainsArray == null || domainsArray.isEmpty()) continue;
            insertAppDomainsIntoTrie(trie, appObj);
        }

        return trie;
    }

    public static void insertAppDomainsIntoTrie(DomainTrie trie, JSONObject appObj) {
        String appName = appObj.optString("app_name", null);
        JSONArray domainsArray = appObj.optJSONArray("domains");
        Integer appReputation = appObj.optInt("app_rep", -1);
        // The category comes from ManagedAppsCache rather than the feed, with a fixed placeholder
        // when none is known.
        String category = ManagedAppsCache.getCategoryForChildApp(appName);
        if (category == null) {
            category = "Unknown Category";
        }
        // One DomainInfo instance is shared by all of the app's domains.
        DomainInfo domainInfo = new DomainInfo(appName, category, appReputation);

        for (int j = 0; j < domainsArray.length(); j++) {
            String domain = domainsArray.getString(j);
            // Non-blank entries are inserted as given, so a lookup must match their exact case and
            // spacing.
            if (domain == null || domain.trim().isEmpty()) continue;
            trie.insert(domain, domainInfo);
        }
    }
}
