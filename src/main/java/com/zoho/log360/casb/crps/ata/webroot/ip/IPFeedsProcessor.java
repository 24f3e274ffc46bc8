/*
 * Loads an IP threat feed file into per-version MapDB trees. processFile reads a tab-separated
 * file. Its first line is a JSON array of column headers, from which it finds the IP, CIDR,
 * REPUTATION and CATEGORIES columns. Each later line becomes a reputation plus category names,
 * stored under the row's IP, and an address range, stored under the subnet's low address. The
 * input file is deleted afterwards. updateProperties records the loaded version, and updateMapDB
 * clears the data written for an older full version.
 */
package com.zoho.log360.casb.crps.ata.webroot.ip;

import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.ata.webroot.FeedsProcessorImpl;
import com.zoho.log360.casb.crps.ata.webroot.ip.mapdb.MapDBMapName;
import com.zoho.log360.casb.crps.ata.webroot.ip.mapdb.MapDBThreatContent;
import com.zoho.log360.casb.crps.entities.ThreatSourceData;
import com.zoho.log360.casb.crps.util.IPAddressFormat;
import com.zoho.log360.casb.crps.util.SubnetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapdb.DBException;

public class IPFeedsProcessor implements FeedsProcessorImpl {
    /**
     * The input is decoded as UTF-8 and each record is split on a tab character, so no field value
     * can itself contain a tab.
     */
    private static final Charset INTERMEDIATE_CHARSET = StandardCharsets.UTF_8;
    private static final String INTERMEDIATE_FIELDS_DELIMITER = "\t";
    
    /**
     * The plain version key is written on every call, the full-version key only for full files, so
     * after a delta file the two keys hold different versions.
     */
    @Override
    public void updateProperties(Long version, boolean isFullFile) throws ConfigurationException, IOException {
        TAConfigProps.updateProperty("com.zoho.log360.ata.webroot.feeds.ip.version", String.valueOf(version));

        if (isFullFile) {
            TAConfigProps.updateProperty("com.zoho.log360.ata.webroot.feeds.ip.fullVersion", String.valueOf(version));
        }
    }

    /**
     * Every row is written under fullVersion, so a delta file's rows land in the trees of the full
     * version it extends; the finally block deletes the input file whether parsing succeeds or
     * throws.
     */
    @Override
    public void processFile(File file, Long fullVersion) throws Exception {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), INTERMEDIATE_CHARSET));) {

            // The first line is the header: a JSON array of objects whose _NAME names each column
            // by its position; every following line is one data row.
            String meta = bufferedReader.readLine();
            JSONArray columnHeaders = new JSONArray(meta);
            
            int reputationIndex = -1;
            int categoriesIndex = -1;
            int ipIndex = -1;
            int cidrIndex = -1;

            // Maps a bit position to a category name, taken from the CATEGORIES header's _MASKS
            // object, whose keys must parse as integers.
            HashMap<Integer, String> categoryMasks = new HashMap<>();
            
            int numberOfColumns = columnHeaders.length();
            for (int i = 0; i < numberOfColumns; i++) {
                JSONObject columnHeader = columnHeaders.getJSONObject(i);
                String columnName = columnHeader.get("_NAME").toString();
                // Unknown column names are ignored, and if a name appears twice the later position
                // wins.
                switch (columnName) {
                    case "IP":
                        ipIndex = i;
                        break;
                    case "CIDR":
                        cidrIndex = i;
                        break;
                    case "REPUTATION":
                        reputationIndex = i;
                        break;
                    case "CATEGORIES":
                        categoriesIndex = i;
                        JSONObject categoryMasksObj = columnHeader.optJSONObject("_MASKS");
                        if (categoryMasksObj != null) {
                            Iterator<?> keys = categoryMasksObj.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                categoryMasks.put(Integer.valueOf(key), categoryMasksObj.getString(key));
                            }
                        }
                        break;
                    default:                            
                        break;
                }
            }

            // All four columns are required; a missing one rejects the whole file with an
            // exception, and the file is still deleted by the finally block.
            if (ipIndex == -1 || cidrIndex == -1 || reputationIndex == -1 || categoriesIndex == -1) {
                throw new Exception();
            }

            // The first column must also be IP, so a file is rejected when IP appears only in a
            // later position.
            String fileType = columnHeaders.getJSONObject(0).get("_NAME").toString();
            if (!"IP".equals(fileType) ) {
                throw new Exception();
            }

            String recordLine = bufferedReader.readLine();
            while (recordLine != null) {
                // With split's default limit, trailing empty fields are dropped, so a row can have
                // fewer values than there are headers.
                String[] recordValues = recordLine.split(INTERMEDIATE_FIELDS_DELIMITER);
                
                // The limit is reset for each record. It drops only when a mask matches, so at
                // most seven categories are kept, in HashMap iteration order.
                int categoryLimit = 8;

                long ipValue = Long.parseLong(recordValues[ipIndex]);

                int reputation = 0;

                IPAddressFormat ipAddress = new IPAddressFormat(ipValue);
                SubnetUtils subnetUtils = new SubnetUtils(ipAddress.getDottedNotation() + "/" + recordValues[cidrIndex]);
                subnetUtils.setInclusiveHostCount(true);
                SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();

                // Reputation stays 0 when the row has no value at the reputation position.
                if (recordValues.length > reputationIndex) {
                    reputation = Integer.parseInt(recordValues[reputationIndex]);
                }

                JSONArray categories = new JSONArray();
                // Categories are decoded only when the header declared masks. The CATEGORIES value
                // is a bit set: value 10 (binary 1010) with masks 1 and 3 matches both, since 2^1
                // = 2 and 2^3 = 8 each share a bit with 10.
                if (!categoryMasks.isEmpty()) {
                    int categoryKey = Integer.parseInt(recordValues[categoriesIndex]);
                    for (Integer mask : categoryMasks.keySet()) {
                        if ((twoPower(mask) & categoryKey) != 0 && --categoryLimit > 0) {
                            categories.put(categoryMasks.get(mask));
                        }
                    }
                }

                ThreatSourceData threatSourceData = new ThreatSourceData(reputation, categories);

                // Threat data is keyed by the row's IP, while the range is keyed by the subnet's
                // low address with its high address as value; lookups find a range by floor on the
                // low end and then read threat data under that low end.
                MapDBThreatContent.addIPThreatSourceData(fullVersion, MapDBMapName.IP, ipValue, threatSourceData);
                MapDBThreatContent.addIPRange(fullVersion, MapDBMapName.IP_RANGE, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));

                recordLine = bufferedReader.readLine();
            }
        } finally {
            Files.delete(file.toPath());
        }
    }

    /**
     * Clears both the range tree and the per-IP tree of the given older full version and drops
     * their cached handles.
     */
    @Override
    public void updateMapDB(Long oldFullVersion) throws DBException {
        MapDBThreatContent.clearIPMap(oldFullVersion);
    }

    /**
     * Caches 2^power as a long per exponent; entries are added on first use and kept for the life
     * of the class.
     */
    private static final HashMap<Integer,Long> POWERS = new HashMap<>();
    private static long twoPower(int power) {
        return POWERS.computeIfAbsent(power, p -> (long) Math.pow(2, p));
    }
}
