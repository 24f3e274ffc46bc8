/*
 * Handles a gzip-compressed JSON domain feed. The file is read and filtered down to apps that
 * ManagedAppsCache reports as supported child applications and that list at least one domain, and
 * a fresh trie is built from them. processFile then queues those entries for an async write to the
 * local cache file, publishes the new trie to DomainAppMapper, clears the Hypermem lookup cache
 * and deletes the input file, in that order. updateProperties records the feed version, and also
 * records it as the full version when the file is a full file.
 */
package com.zoho.log360.casb.crps.ata.webroot.domain;

import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.ata.webroot.FeedsProcessorImpl;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapdb.DBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainFeedsProcessor implements FeedsProcessorImpl {
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
    @Override
    public void updateProperties(Long version, boolean isFullFile) throws ConfigurationException {
        TAConfigProps.updateProperty("com.zoho.log360.ata.webroot.feeds.domain.version", String.valueOf(version));
        if(isFullFile)
            TAConfigProps.updateProperty("com.zoho.log360.ata.webroot.feeds.domain.fullVersion", String.valueOf(version));
    }

    @Override
    public void updateMapDB(Long oldFullVersion) throws DBException {
    }

    @Override
    public void processFile(File file, Long fullVersion) throws Exception {
        SERVER.debug("Starting domain feeds processing for file: {} with version: {}", file.getName(), fullVersion);

        try {
            // The whole file is parsed and the trie built before anything is published, so a parse
            // failure leaves the current trie and cache untouched.
            DomainFeedResult result = processGzipFileAndFilter(file);
            DomainFeedsUtil.saveFilteredDomainCacheAsync(result.getFilteredApps(), fullVersion);
            DomainAppMapper.updateTrie(result.getTrie());

            // Clearing comes after the trie swap; done before it, a concurrent lookup could refill
            // the cache from the old trie.
            DomainAppMapper.clearHypermemCache();

            // A failed delete is only logged; processing still counts as successful.
            if (file.exists() && file.delete()) {
                SERVER.debug("Deleted processed domain feed file: {}", file.getName());
            } else {
                SERVER.warn("Failed to delete processed domain feed file: {}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            SERVER.error("Error processing domain feeds file: {}", e.getMessage(), e);
            // Rethrown after logging so the caller sees the failure.
            throw e;
        }
    }

    private static DomainFeedResult processGzipFileAndFilter(File gzipFile) throws Exception {
        JSONObject domainFileContent = new JSONObject(readGzipFile(gzipFile));
        JSONArray appsArray = domainFileContent.getJSONArray("apps");
        JSONArray filteredApps = new JSONArray();
        DomainTrie newTrie = new DomainTrie();

        for (int i = 0; i < appsArray.length(); i++) {
            JSONObject appObj = appsArray.getJSONObject(i);
            String appName = appObj.optString("app_name", null);

            if (ManagedAppsCache.isChildApplicationSupported(appName)) {
                JSONArray domainsArray = appObj.optJSONArray("domains");

                // Supported apps without domains are left out of both the trie and the saved list.
                if (domainsArray == null || domainsArray.isEmpty()) continue;

                filteredApps.put(appObj);
                DomainFeedsUtil.insertAppDomainsIntoTrie(newTrie, appObj);
            }
        }

        return new DomainFeedResult(newTrie, filteredApps);
    }

    private static String readGzipFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();

        try (FileInputStream fis = new FileInputStream(file);
             GZIPInputStream gzis = new GZIPInputStream(fis);
             InputStreamReader isr = new InputStreamReader(gzis, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {

            String line;
            // Line breaks are dropped when lines are joined, which JSON parsing tolerates between
            // tokens.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }

        return content.toString();
    }
}
