/*
 * Stores and reads IP feed data in MapDB-backed sorted maps, grouped by full feed version. A
 * static cache maps each version id, such as TA_5, to its tree names (IP or IP_RANGE). Each tree
 * name maps to a handle fetched from MapDBThreatStore under the combined name, such as
 * TA_5_IP_RANGE. Writers add rows for a given version, readers use the version ThreatFeedType.IP
 * reports, and the clear methods empty an old version's trees and forget its cache entry. A map
 * operation that fails with a closed-stream volume error or IllegalAccessError is retried once on
 * a freshly fetched handle, which then replaces the cached one.
 */
package com.zoho.log360.casb.crps.ata.webroot.ip.mapdb;

import com.zoho.log360.casb.crps.entities.ThreatFeedType;
import com.zoho.log360.casb.crps.entities.ThreatSourceData;
import com.zoho.log360.casb.crps.util.IPAddressFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

import org.mapdb.DBException;

public class MapDBThreatContent {

    /**
     * Version id to tree name to range map, where each key is a range's low address and each value
     * its high address.
     */
    private static final Map<String, Map<String, NavigableMap<Long, Long>>> IP_RANGE_MAP = new HashMap<>();
    
    /**
     * Version id to tree name to threat data map; the key type is left open here and callers cast
     * to Long keys.
     */
    private static final Map<String, Map<String, NavigableMap<?, ThreatSourceData>>> THREAT_SOURCE_MAP = new HashMap<>();

    /**
     * Cause message that marks a volume error as recoverable by fetching the map again; any other
     * VolumeIOError is rethrown.
     */
    private static final String STREAM_CLOSED_ERR = "Stream Closed";
    
    private static String getThreatFeedsVersionId(Long version) {
        return "TA" + "_" + version;
    }

    /**
     * Joins version and tree name into the store-level map name, so version 5 and IP give TA_5_IP.
     */
    private static String getThreatFeedsTreeName(Long version, String treeName) {
        return "TA" + "_" + version + "_" + treeName;
    }

    /**
     * Creates the per-version inner map on first use, so any access, a clear included, leaves an
     * entry until a clear removes it.
     */
    private static Map<String, NavigableMap<Long, Long>> getIPRangeMap(String threatFeedsVersionId) {
        return IP_RANGE_MAP.computeIfAbsent(threatFeedsVersionId, k -> new HashMap<>());
    }
    
    private static Map<String, NavigableMap<?, ThreatSourceData>> getThreatSourceMap(String threatFeedsVersionId) {
        return THREAT_SOURCE_MAP.computeIfAbsent(threatFeedsVersionId, k -> new HashMap<>());
    }

    /**
     * Returns the cached handle or fetches one from the store by its full name; a null from the
     * store is returned without caching, so the next call asks the store again.
     */
    private static NavigableMap<Long, Long> getIPRangeContent(Map<String, NavigableMap<Long, Long>> ipRangeMap, String treeName, String dataType) {
        NavigableMap<Long, Long> ipRangeContent = ipRangeMap.get(treeName);
        if (Objects.isNull(ipRangeContent)) {
            ipRangeContent = MapDBThreatStore.getThreatStore().getIPRangeMap(dataType);
            if (Objects.nonNull(ipRangeContent)) {
                ipRangeMap.put(treeName, ipRangeContent);
            }
        }
        return ipRangeContent;
    }
    
    /**
     * Same lookup-and-cache rule as for range maps, applied to threat data maps.
     */
    private static NavigableMap<?, ThreatSourceData> getThreatSourceContent(Map<String, NavigableMap<?, ThreatSourceData>> threatSourceMap, String treeName, String dataType) {
        NavigableMap<?, ThreatSourceData> threatSourceContent = threatSourceMap.get(treeName);
        if (Objects.isNull(threatSourceContent)) {
            threatSourceContent = MapDBThreatStore.getThreatStore().getThreatSourceMap(dataType);
            if (Objects.nonNull(threatSourceContent)) {
                threatSourceMap.put(treeName, threatSourceContent);
            }
        }
        return threatSourceContent;
    }

    /**
     * Stores one range in the version's tree, and a null high value is skipped without error. The
     * cache is keyed by the short tree name, while the store is asked for the version-qualified
     * name.
     */
    public static void addIPRange(Long fullVersion, String treeName, Long key, Long value) {
        if (Objects.nonNull(value)) {
            String threatFeedsVersionId = getThreatFeedsVersionId(fullVersion);
            String threatFeedsTreeName = getThreatFeedsTreeName(fullVersion, treeName);
            
            Map<String, NavigableMap<Long, Long>> ipRangeMap = getIPRangeMap(threatFeedsVersionId);
            
            NavigableMap<Long, Long> ipRangeContent = getIPRangeContent(ipRangeMap, treeName, threatFeedsTreeName);
            try {
                ipRangeContent.put(key, value);
            } catch (DBException.VolumeIOError e) {
                if (e.getCause() instanceof IOException && STREAM_CLOSED_ERR.equals(e.getCause().getMessage())) {
                    NavigableMap<Long, Long> reopenedIpRangeContent = MapDBThreatStore.getThreatStore().getIPRangeMap(threatFeedsTreeName);
                    reopenedIpRangeContent.put(key, value);
                    ipRangeMap.put(treeName, reopenedIpRangeContent);
                } else {
                    throw e;
                }
            } catch (IllegalAccessError e) {
                NavigableMap<Long, Long> reopenedIpRangeContent = MapDBThreatStore.getThreatStore().getIPRangeMap(threatFeedsTreeName);
                reopenedIpRangeContent.put(key, value);
                ipRangeMap.put(treeName, reopenedIpRangeContent);
            }
        }
    }
    
    /**
     * Same write path as addIPRange, for threat data; a null data object is skipped.
     */
    public static void addIPThreatSourceData(Long fullVersion, String treeName, Long key, ThreatSourceData data) {
        if (Objects.nonNull(data)) {
            String threatFeedsVersionId = getThreatFeedsVersionId(fullVersion);
            String threatFeedsTreeName = getThreatFeedsTreeName(fullVersion, treeName);
            
            Map<String, NavigableMap<?, ThreatSourceData>> threatSourceMap = getThreatSourceMap(threatFeedsVersionId);
            
            @SuppressWarnings("unchecked")
            NavigableMap<Long, ThreatSourceData> threatSourceContent = (NavigableMap<Long, ThreatSourceData>) getThreatSourceContent(threatSourceMap, treeName, threatFeedsTreeName);
            
            try {
                threatSourceContent.put(key, data);
            } catch (DBException.VolumeIOError e) {
                if (e.getCause() instanceof IOException && STREAM_CLOSED_ERR.equals(e.getCause().getMessage())) {
                    @SuppressWarnings("unchecked")
                    NavigableMap<Long, ThreatSourceData> reopenedThreatSourceContent = (NavigableMap<Long, ThreatSourceData>) MapDBThreatStore.getThreatStore().getThreatSourceMap(threatFeedsTreeName);
                    reopenedThreatSourceContent.put(key, data);
                    threatSourceMap.put(treeName, reopenedThreatSourceContent);
                } else {
                    throw e;
                }
            } catch (IllegalAccessError e) {
                @SuppressWarnings("unchecked")
                NavigableMap<Long, ThreatSourceData> reopenedThreatSourceContent = (NavigableMap<Long, ThreatSourceData>) MapDBThreatStore.getThreatStore().getThreatSourceMap(threatFeedsTreeName);
                reopenedThreatSourceContent.put(key, data);
                threatSourceMap.put(treeName, reopenedThreatSourceContent);
            }
        }
    }
    
    /**
     * Finds the range whose low address is the greatest one not above ip, in the full version
     * ThreatFeedType.IP currently reports; returns null when ip is below every stored low address.
     */
    private static Map.Entry<Long, Long> getValueFromIPRange(ThreatFeedType threatFeedType, String treeName, Long ip) {
        Long ipFullVersion = threatFeedType.getFullVersion();
        String threatFeedsVersionId = getThreatFeedsVersionId(ipFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(ipFullVersion, treeName);
        
        Map<String, NavigableMap<Long, Long>> ipRangeMap = getIPRangeMap(threatFeedsVersionId);
        NavigableMap<Long, Long> ipRangeContent = getIPRangeContent(ipRangeMap, treeName, threatFeedsTreeName);
        try {
            return ipRangeContent.floorEntry(ip);
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() instanceof IOException && STREAM_CLOSED_ERR.equals(e.getCause().getMessage())) {
                NavigableMap<Long, Long> reopenedIpRangeContent = MapDBThreatStore.getThreatStore().getIPRangeMap(threatFeedsTreeName);
                ipRangeMap.put(treeName, reopenedIpRangeContent);
                return reopenedIpRangeContent.floorEntry(ip);
            } else {
                throw e;
            }
        } catch (IllegalAccessError e) {
            NavigableMap<Long, Long> reopenedIpRangeContent = MapDBThreatStore.getThreatStore().getIPRangeMap(threatFeedsTreeName);
            ipRangeMap.put(treeName, reopenedIpRangeContent);
            return reopenedIpRangeContent.floorEntry(ip);
        }
    }
    
    /**
     * Exact-key read of threat data for the active full version, returning null when nothing is
     * stored under that key.
     */
    private static ThreatSourceData getValueFromThreatFeeds(ThreatFeedType threatFeedType, String treeName, Long key) {
        Long ipFullVersion = threatFeedType.getFullVersion();
        String threatFeedsVersionId = getThreatFeedsVersionId(ipFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(ipFullVersion, treeName);
        
        Map<String, NavigableMap<?, ThreatSourceData>> threatSourceMap = getThreatSourceMap(threatFeedsVersionId);
        
        @SuppressWarnings("unchecked")
        NavigableMap<Long, ThreatSourceData> threatSourceContent = (NavigableMap<Long, ThreatSourceData>) getThreatSourceContent(threatSourceMap, treeName, threatFeedsTreeName);
        try {
            return threatSourceContent.get(key);
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() instanceof IOException && STREAM_CLOSED_ERR.equals(e.getCause().getMessage())) {
                @SuppressWarnings("unchecked")
                NavigableMap<Long, ThreatSourceData> reopenedThreatSourceContent = (NavigableMap<Long, ThreatSourceData>) MapDBThreatStore.getThreatStore().getThreatSourceMap(threatFeedsTreeName);
                threatSourceMap.put(treeName, reopenedThreatSourceContent);
                return reopenedThreatSourceContent.get(key);
            } else {
                throw e;
            }
        } catch (IllegalAccessError e) {
            @SuppressWarnings("unchecked")
            NavigableMap<Long, ThreatSourceData> reopenedThreatSourceContent = (NavigableMap<Long, ThreatSourceData>) MapDBThreatStore.getThreatStore().getThreatSourceMap(threatFeedsTreeName);
            threatSourceMap.put(treeName, reopenedThreatSourceContent);
            return reopenedThreatSourceContent.get(key);
        }
    }

    /**
     * Empties every range tree cached for the old version, then its threat data through
     * clearThreatSourceMap. Each map's size is reported to the store before that map is cleared.
     */
    public static void clearIPMap(Long oldFullVersion) {
        String treeName = MapDBMapName.IP_RANGE;
        String threatFeedsVersionId = getThreatFeedsVersionId(oldFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(oldFullVersion, treeName);
        
        Map<String, NavigableMap<Long, Long>> ipRangeMap = getIPRangeMap(threatFeedsVersionId);
        // Loading the IP_RANGE handle into the cache first means a tree not touched in this run is
        // still found by the loop below and cleared.
        getIPRangeContent(ipRangeMap, treeName, threatFeedsTreeName);
        for (Map.Entry<String, NavigableMap<Long, Long>> entry : ipRangeMap.entrySet()) {
            NavigableMap<Long, Long> threatContent = entry.getValue();
            if (threatContent != null) {
                MapDBThreatStore.getThreatStore().incrementClearedEntries(threatContent.size());

                try {
                    threatContent.clear();
                } catch (DBException.VolumeIOError e) {
                    if (e.getCause() instanceof IOException && STREAM_CLOSED_ERR.equals(e.getCause().getMessage())) {
                        // The reopen targets this version's tree named by the entry's key.
                        NavigableMap<Long, Long> reopenedThreatContent = MapDBThreatStore.getThreatStore().getIPRangeMap(getThreatFeedsTreeName(oldFullVersion, entry.getKey()));
                        reopenedThreatContent.clear();
                        ipRangeMap.put(entry.getKey(), reopenedThreatContent);
                    } else {
                        throw e;
                    }
                } catch (IllegalAccessError e) {
                    NavigableMap<Long, Long> reopenedThreatContent = MapDBThreatStore.getThreatStore().getIPRangeMap(getThreatFeedsTreeName(oldFullVersion, entry.getKey()));
                    reopenedThreatContent.clear();
                    ipRangeMap.put(entry.getKey(), reopenedThreatContent);
                }
            }
        }
        // Forgetting the version id means its handles are fetched fresh if that version is used
        // again.
        IP_RANGE_MAP.remove(threatFeedsVersionId);

        clearThreatSourceMap(oldFullVersion, MapDBMapName.IP);
    }

    /**
     * Same clearing steps for one version's threat data trees; the named tree is loaded into the
     * cache first so it is cleared even if it was not cached, and the reopen here fetches the tree
     * named by the parameter.
     */
    public static void clearThreatSourceMap(Long oldFullVersion, String treeName) {
        String threatFeedsVersionId = getThreatFeedsVersionId(oldFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(oldFullVersion, treeName);
        
        Map<String, NavigableMap<?, ThreatSourceData>> threatSourceMap = getThreatSourceMap(threatFeedsVersionId);
        getThreatSourceContent(threatSourceMap, treeName, threatFeedsTreeName);
        
        for (Map.Entry<String, NavigableMap<?, ThreatSourceData>> entry : threatSourceMap.entrySet()) {
            NavigableMap<?, ThreatSourceData> threatContent = entry.getValue();
            if (Objects.nonNull(threatContent)) {
                MapDBThreatStore.getThreatStore().incrementClearedEntries(threatContent.size());

                try {
                    threatContent.clear();
                } catch (DBException.VolumeIOError e) {
                    if (e.getCause() instanceof IOException && STREAM_CLOSED_ERR.equals(e.getCause().getMessage())) {
                        NavigableMap<?, ThreatSourceData> reopenedThreatContent = MapDBThreatStore.getThreatStore().getThreatSourceMap(threatFeedsTreeName);
                        reopenedThreatContent.clear();
                        threatSourceMap.put(entry.getKey(), reopenedThreatContent);
                    } else {
                        throw e;
                    }
                } catch (IllegalAccessError e) {
                    NavigableMap<?, ThreatSourceData> reopenedThreatContent = MapDBThreatStore.getThreatStore().getThreatSourceMap(threatFeedsTreeName);
                    reopenedThreatContent.clear();
                    threatSourceMap.put(entry.getKey(), reopenedThreatContent);
                }
            }
        }
        THREAT_SOURCE_MAP.remove(threatFeedsVersionId);
    }

    // #region Search Threat Feeds
    public static ThreatSourceData getThreatSourceData(String ip) {
        // Converts the textual address through IPAddressFormat into the numeric form the trees are
        // keyed by.
        IPAddressFormat ipAddrFormat = new IPAddressFormat(ip);
        return getThreatSourceData(Long.valueOf(ipAddrFormat.getDecimal()));
    }

    /**
     * Two-step lookup: first the range whose low end is the floor of ip, then the threat data
     * under that low end. With a range from 100 to 115 stored, ip 110 reads the data at key 100,
     * while ip 120 exceeds 115 and yields the not-found value.
     */
    private static ThreatSourceData getThreatSourceData(Long ip) {
        Map.Entry<Long, Long> floorEntry = getValueFromIPRange(ThreatFeedType.IP, MapDBMapName.IP_RANGE, ip);
        if (Objects.isNull(floorEntry) || ip > floorEntry.getValue()) {
            // Not found is reported as reputation -1 with null categories rather than as null, so
            // this method never returns null.
            return new ThreatSourceData(-1, null);
        }

        ThreatSourceData threatSourceData = getValueFromThreatFeeds(ThreatFeedType.IP, MapDBMapName.IP, floorEntry.getKey());

        return Objects.nonNull(threatSourceData) ? threatSourceData : new ThreatSourceData(-1, null);
    }
    // #endregion Search Threat Feeds
}
