/*
 * Writes an IP indicator file and a file-hash indicator file into TIPAgent's default directory. It
 * checks that lookups miss before TIPAgent.reloadIndicators and hit after it, and deletes both
 * files in finally. A hit reports reputation 1 with the file's categories joined by commas; a miss
 * reports -1.
 */
package com.zoho.log360.casb.crps.ata.tip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.log360.casb.crps.entities.ThreatSourceData;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.tip.TIPAgentConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TIPAgentUtilTest {

    private static final String LISTED_HASH = "44d88612fea8a8f36de82e1278abb02f";

    @Test
    void findsListedIndicatorsAfterReload() throws Exception {
        TIPAgentUtil.initializeTIPAgent();
        Path ips = Path.of(TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH, "ipv4-test.csv");
        Path hashes = Path.of(TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH, "community_filehash_daily-test.csv");
        try {
            // In the file the categories are separated by semicolons; the lookup returns them
            // joined with commas.
            Files.writeString(ips, "# ip,score,categories\n203.0.113.7,90,botnet;scanner\n");
            // The hash is written in upper case and later looked up in lower case, so the match
            // ignores case.
            Files.writeString(hashes, LISTED_HASH.toUpperCase() + ",100,malware\n");
            // Before the reload the new file is not seen, so the same address that hits later
            // misses here.
            assertEquals(-1, TIPAgentUtil.searchIP("203.0.113.7").reputation());

            TIPAgent.reloadIndicators();

            ThreatSourceData ip = TIPAgentUtil.searchIP("203.0.113.7");
            // A score of 90 still gives reputation 1; the reputation marks a hit, not the file's
            // score.
            assertEquals(1, ip.reputation());
            assertEquals("botnet,scanner", ip.categoriesStr());
            assertEquals(-1, TIPAgentUtil.searchIP("198.51.100.1").reputation());

            // A list hits if any entry is listed: the first entry is not listed, the second is.
            ThreatSourceData hash = TIPAgentUtil.searchFileHash(List.of("00000000000000000000000000000000", LISTED_HASH));
            assertEquals(1, hash.reputation());
            assertEquals("malware", hash.categoriesStr());
            assertEquals(-1, TIPAgentUtil.searchFileHash(List.of("00000000000000000000000000000000")).reputation());
        } finally {
            Files.deleteIfExists(ips);
            Files.deleteIfExists(hashes);
        }
    }
}
