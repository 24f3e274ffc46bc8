/*
 * Holds the parsed managed apps config in memory and answers per-application domain and child-app
 * lookups from it. loadFromFile reads the config file and builds fresh maps of apps, whitelist and
 * blacklist DomainMatchers, and child apps in local variables. It then swaps them into the
 * volatile fields, rebuilds the two JSON snapshots and clears both result caches. matchesWhitelist
 * and matchesBlacklist memoize each answer in an LRUCache keyed by app name and domain. Until the
 * first load, every map is empty, both JSON strings are "{}" and every match returns false.
 */
package com.zoho.log360.casb.crps.filters.managedapps;

import com.zoho.log360.casb.crps.ata.webroot.domain.DomainInfo;
import com.zoho.log360.casb.crps.cache.mem.LRUCache;
import com.zoho.log360.casb.crps.config.props.PathProps;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * ManagedAppsCache is a utility class for loading, caching, and querying the
 * managed apps config file.
 * It is not meant to be instantiated.
 */
public final class ManagedAppsCache {

    private static final Path CONFIG_FILE_PATH = Path.of(PathProps.props().managedAppsConfig());

    // Parsed config, domain matchers and lookup caches
    private static volatile Map<String, ManagedApps> APP_CONFIG_MAP = new HashMap<>();
    /**
     * Each map field is only ever replaced as a whole reference, never changed in place, so a
     * reader sees a complete old or new map. The four swaps are separate, though, so a reader
     * between them can see a mix of old and new maps.
     */
    private static volatile Map<String, DomainMatcher> WHITELIST_MATCHER_MAP = new HashMap<>();
    private static volatile Map<String, DomainMatcher> BLACKLIST_MATCHER_MAP = new HashMap<>();
    private static volatile Map<String, DomainInfo> CHILD_APP_MAP = new HashMap<>();
    private static final LRUCache<String, Boolean> WHITELIST_LRU_CACHE = new LRUCache<>(100);
    private static final LRUCache<String, Boolean> BLACKLIST_LRU_CACHE = new LRUCache<>(100);

    private static String cachedWhitelistJson = "{}";
    private static String cachedBlacklistJson = "{}";

    private ManagedAppsCache() {
        // Prevent instantiation
    }

    @SneakyThrows
    public static synchronized void loadFromFile() {
        // With @SneakyThrows, an IOException from reading or parsing propagates unchecked. Because
        // the fields are swapped only after the build finishes, the previous maps stay in place
        // when that happens.
        byte[] jsonBytes = Files.readAllBytes(CONFIG_FILE_PATH);
        ManagedAppsContainer container = JacksonUtil.getMapper().readValue(jsonBytes,
                ManagedAppsContainer.class);

        // These are local variables used to build the new maps and the JSON maps.
        Map<String, ManagedApps> appConfigMap = new HashMap<>();
        // An app name that appears twice overwrites its earlier entry in every map, so the last
        // entry in the file wins.
        Map<String, DomainMatcher> whitelistMatchers = new HashMap<>();
        Map<String, DomainMatcher> blacklistMatchers = new HashMap<>();
        Map<String, DomainInfo> childAppMap = new HashMap<>();

        Map<String, List<String>> whitelistJsonMap = new HashMap<>();
        Map<String, List<String>> blacklistJsonMap = new HashMap<>();

        // Single loop to process the data
        for (ManagedApps app : container.getApplications()) {
            // 1. Populate APP_CONFIG_MAP
            appConfigMap.put(app.getName(), app);

            // 2. Populate WHITELIST_MATCHER_MAP and prepare whitelist JSON map
            DomainMatcher whitelistMatcher = new DomainMatcher();
            app.getWhitelistedDomains().forEach(whitelistMatcher::addDomain);
            whitelistMatchers.put(app.getName(), whitelistMatcher);
            whitelistJsonMap.put(app.getName(), app.getWhitelistedDomains());

            // 3. Populate BLACKLIST_MATCHER_MAP and prepare blacklist JSON map
            DomainMatcher blacklistMatcher = new DomainMatcher();
            app.getBlacklistedDomains().forEach(blacklistMatcher::addDomain);
            blacklistMatchers.put(app.getName(), blacklistMatcher);
            // Child applications of all apps share one map keyed by child app name, so a name
            // repeated across apps keeps the last one seen.
            blacklistJsonMap.put(app.getName(), app.getBlacklistedDomains());

            // 4. Populate CHILD_APP_MAP
            app.getChildApplications().forEach(childApp -> childAppMap.put(childApp.getAppName(), childApp));
        }

        // Replace all caches with the newly built content.
        APP_CONFIG_MAP = appConfigMap;

        WHITELIST_MATCHER_MAP = whitelistMatchers;

        BLACKLIST_MATCHER_MAP = blacklistMatchers;

        CHILD_APP_MAP = childAppMap;

        // Generate the JSON strings and store them in their respective member variables.
        cachedWhitelistJson = JacksonUtil.getMapper().writeValueAsString(whitelistJsonMap);
        cachedBlacklistJson = JacksonUtil.getMapper().writeValueAsString(blacklistJsonMap);

        // Cleared after the swap so answers computed from the previous config are not returned for
        // the new one.
        WHITELIST_LRU_CACHE.clear();
        BLACKLIST_LRU_CACHE.clear();
    }

    /* --- Whitelisted domains section --- */
    public static boolean matchesWhitelist(String appName, String domain) {
        // Example: app "mail" and domain "a.example.com" give the key "mail:a.example.com"; false
        // results are cached as well as true ones.
        String cacheKey = appName + ":" + domain;
        Boolean cached = WHITELIST_LRU_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        // An app name with no matcher yields false rather than an error.
        boolean result = Optional.ofNullable(WHITELIST_MATCHER_MAP.get(appName))
                .map(m -> m.matches(domain))
                .orElse(false);

        WHITELIST_LRU_CACHE.put(cacheKey, result);
        return result;
    }

    public static DomainMatcher getWhitelistMatcher(String appName) {
        // Returns null for an app name that is not in the loaded config.
        return WHITELIST_MATCHER_MAP.get(appName);
    }

    public static String getWhitelistJson() {
        return cachedWhitelistJson;
    }

    /* --- Blacklisted domains section --- */
    public static boolean matchesBlacklist(String appName, String domain) {
        String cacheKey = appName + ":" + domain;
        // Uses its own cache, so whitelist and blacklist answers for the same key never mix.
        Boolean cached = BLACKLIST_LRU_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        boolean result = Optional.ofNullable(BLACKLIST_MATCHER_MAP.get(appName))
                .map(m -> m.matches(domain))
                .orElse(false);

        BLACKLIST_LRU_CACHE.put(cacheKey, result);
        return result;
    }

    public static DomainMatcher getBlacklistMatcher(String appName) {
        return BLACKLIST_MATCHER_MAP.get(appName);
    }

    public static String getBlacklistJson() {
        return cachedBlacklistJson;
    }

    /* --- Child Application section --- */
    public static boolean isChildApplicationSupported(String feedAppName) {
        return CHILD_APP_MAP.containsKey(feedAppName);
    }

    public static String getCategoryForChildApp(String feedAppName) {
        // Returns null when feedAppName is not a child of any loaded app.
        return Optional.ofNullable(CHILD_APP_MAP.get(feedAppName))
                .map(DomainInfo::getCategory)
                .orElse(null);
    }
}
