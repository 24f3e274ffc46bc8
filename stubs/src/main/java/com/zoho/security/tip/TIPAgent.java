/*
 * Stand-in for the threat-intel lookup library (com.zoho.security.tip), which no registry serves:
 * answers IP and file-hash reputation lookups from the indicator files in
 * TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH.
 *
 * File format (one indicator a line; blank lines and lines starting with # are skipped):
 *   <indicator>,<confidence score 0-100>,<category>[;<category>...]
 * e.g. "203.0.113.7,90,botnet;scanner" or "44d88612fea8a8f36de82e1278abb02f,100,malware".
 * An indicator set (see Indicators) is read from every file whose name starts with the set's name
 * in lower case; IP sets answer searchIP, the file-hash sets answer searchFileHash (hashes match
 * ignoring case). init loads the sets it is given, reloadIndicators reads their files again, and
 * the fetch interval (hours) is kept for the caller: the files are fetched by the program itself.
 */
package com.zoho.security.tip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TIPAgent {

    private static volatile int dataFetcherInterval;
    private static volatile Set<Indicators> indicators = EnumSet.noneOf(Indicators.class);
    private static volatile Map<String, IndicatorDetails> ips = Map.of();
    private static volatile Map<String, IndicatorDetails> fileHashes = Map.of();

    private TIPAgent() {
    }

    public static void setDataFetcherInterval(int hours) {
        dataFetcherInterval = hours;
    }

    public static void init(Indicators[] sets) throws IOException {
        indicators = sets.length == 0 ? EnumSet.noneOf(Indicators.class) : EnumSet.copyOf(Arrays.asList(sets));
        reloadIndicators();
    }

    public static synchronized void reloadIndicators() throws IOException {
        Map<String, IndicatorDetails> newIps = new HashMap<>();
        Map<String, IndicatorDetails> newHashes = new HashMap<>();
        File[] files = new File(TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            for (Indicators set : indicators) {
                if (file.getName().toLowerCase().startsWith(set.name().toLowerCase())) {
                    load(file, set.ip ? newIps : newHashes, !set.ip);
                }
            }
        }
        ips = newIps;
        fileHashes = newHashes;
    }

    /** The details of a listed IP address, or null. */
    public static IndicatorDetails searchIP(String ip) {
        return ip == null ? null : ips.get(ip.trim());
    }

    /** The details of a listed file hash, or null. */
    public static IndicatorDetails searchFileHash(String hash) {
        return hash == null ? null : fileHashes.get(hash.trim().toLowerCase());
    }

    private static void load(File file, Map<String, IndicatorDetails> into, boolean lowerCase) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(",", 3);
            String indicator = lowerCase ? fields[0].trim().toLowerCase() : fields[0].trim();
            int score = fields.length > 1 ? Integer.parseInt(fields[1].trim()) : 0;
            List<IndicatorCategory> categories = fields.length > 2 && !fields[2].isBlank()
                    ? Arrays.stream(fields[2].split(";")).map(String::trim).map(IndicatorCategory::new).toList()
                    : List.of();
            into.put(indicator, new IndicatorDetails(score, categories));
        }
    }
}
