/*
 * Resolves a domain to the application it belongs to, using a shared DomainTrie that can be
 * replaced at runtime, with a Hypermem cache in front of it. A lookup checks the cache under a
 * DOMAIN_APP key, falls back to the trie on a miss, and caches only non-null hits. When nothing
 * matches, callers get a fallback built from the vendor.
 */
package com.zoho.log360.casb.crps.ata.webroot.domain;

import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemUtil;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainAppMapper {

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    /**
     * Volatile so a trie published by updateTrie is seen by lookups on other threads; while it is
     * null, every lookup returns null.
     */
    private static volatile DomainTrie domainTrie = null;

    private static final HypermemClient HYPERMEM_CLIENT = HypermemClient.getInstance();

    public static void updateTrie(DomainTrie newTrie) {
        domainTrie = newTrie;
    }

    private static DomainInfo lookupDomain(String domain) {
        // Blank or null domains and an unset trie return null without touching the cache.
        if (domain == null || domain.trim().isEmpty() || domainTrie == null) {
            return null;
        }

        String cacheKey = HypermemUtil.getCacheKey("DOMAIN_APP", domain);

        // Check cache first
        Optional<DomainInfo> cached = HYPERMEM_CLIENT.get(cacheKey, DomainInfo.class);
        if (cached.isPresent()) {
            return cached.get();
        }

        // Cache miss - do trie lookup
        DomainInfo domainInfo = domainTrie.lookup(domain);

        if (domainInfo != null) {
            HYPERMEM_CLIENT.set(cacheKey, domainInfo);
        }

        return domainInfo;
    }

    public static void clearHypermemCache() {
        try {
            String pattern = HypermemUtil.getCacheKey("DOMAIN_APP", "*");
            HYPERMEM_CLIENT.deletePattern(pattern);
        } catch (Exception e) {
            SERVER.warn("Failed to clear Domain mapping Hypermem cache: {}", e.getMessage());
        }
    }

    public static String optGetChildApplicationName(String domain, String vendor) {
        DomainInfo info = lookupDomain(domain);
        return (info != null) ? info.getAppName() : vendor;
    }

    public static DomainInfo optGetChildApplicationInfo(String domain, String vendor, String category) {
        DomainInfo info = lookupDomain(domain);
        // The -1 reputation is the same value given to feed apps that have no app_rep.
        return (info != null) ? info : new DomainInfo(vendor, category, -1);
    }
}
