/*
 * Looks up threat data for an IP across the Webroot MapDB store and the TIP agent and merges the
 * two answers into one ThreatSourceData. File-hash lookups go to the TIP agent only.
 */
package com.zoho.log360.casb.crps.ata;

import com.zoho.log360.casb.crps.ata.tip.TIPAgentUtil;
import com.zoho.log360.casb.crps.ata.webroot.ip.mapdb.MapDBThreatContent;
import com.zoho.log360.casb.crps.entities.ThreatSourceData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class TAUtil {
    private TAUtil() {
    }

    public static ThreatSourceData searchIP(String ipAddress) {
        ThreatSourceData webrootThreatSourceData = MapDBThreatContent.getThreatSourceData(ipAddress);
        ThreatSourceData tipThreatSourceData = TIPAgentUtil.searchIP(ipAddress);

        // The higher reputation wins and -1 marks a source with no data: Webroot 40 and no TIP
        // result gives 40, while no result from either gives -1.
        final int reputation = Math.max(webrootThreatSourceData != null ? webrootThreatSourceData.reputation() : -1,
                tipThreatSourceData != null ? tipThreatSourceData.reputation() : -1);

        // The HashSet drops categories that both sources report, so the result has no duplicates
        // and no fixed order.
        Set<Object> categories = new HashSet<>();
        if (webrootThreatSourceData != null && webrootThreatSourceData.categories() != null) {
            for (int i = 0; i < webrootThreatSourceData.categories().length(); i++) {
                categories.add(webrootThreatSourceData.categories().get(i));
            }
        }
        if (tipThreatSourceData != null && tipThreatSourceData.categories() != null) {
            for (int i = 0; i < tipThreatSourceData.categories().length(); i++) {
                categories.add(tipThreatSourceData.categories().get(i));
            }
        }
        final JSONArray categoriesArray = new JSONArray();
        categories.forEach(categoriesArray::put);
        // A result is always returned, even with no data from either source: reputation -1 and an
        // empty category array.
        return new ThreatSourceData(reputation, categoriesArray);
    }

    public static ThreatSourceData searchFileHash(JSONArray hashAlgoJSON) {
        return TIPAgentUtil.searchFileHash(hashAlgoJSON);
    }

    public static ThreatSourceData searchFileHash(final List<String> fileHash) {
        return TIPAgentUtil.searchFileHash(fileHash);
    }
}
