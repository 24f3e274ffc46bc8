/*
 * Runs several helpers of the log library one after another and prints each result. The IP range
 * and the address tested come from the first two arguments when given; nothing is shared between
 * the steps.
 */
import com.zoho.logs.common.cache.CaffeineCacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.network.IPRange;
import com.zoho.logs.common.regex.AppNamedRegexPattern;
import com.zoho.logs.common.util.sf.SecurityFrameworkFactory;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import java.net.URI;
import java.util.TimeZone;

/**
 * The log library in short: an IP range check, a named-regex match with a timeout, a cache with
 * its stats, a date range, and the security framework fallback.
 */
public class LogsExample {

    public static void main(String[] args) throws Exception {
        IPRange range = IPRange.getInstance(args.length > 0 ? args[0] : "192.168.10.0/24");
        String ip = args.length > 1 ? args[1] : "192.168.10.42";
        System.out.println(range.getStartIP() + " - " + range.getEndIP() + " (" + range.getCount() + " addresses) contains " + ip + ": " + range.isIpInSubnetRange(ip));

        AppNamedRegexPattern access = AppNamedRegexPattern.compile("(?<ip>\\S+) \\S+ \\S+ \\[[^]]+\\] \"(?<method>\\w+) (?<path>\\S+)");
        System.out.println("captures: " + access.captures("10.0.0.7 - - [17/Dec/2026:03:00:00 +0000] \"GET /index.html HTTP/1.1\" 200", 100));
        try {
            // A nested repeated group over thirty a's with no final b backtracks heavily; the
            // IllegalStateException caught below is how this step sees the match cut off with 100
            // passed as the limit.
            AppNamedRegexPattern.compile("((?<run>a+)+)+b").captures("a".repeat(30) + "c", 100);
        } catch (IllegalStateException e) {
            System.out.println("runaway pattern stopped: " + e.getMessage());
        }

        LoadingCache<String, Integer> lengths = CaffeineCacheManager.createCacheForStringKey(CaffeineCacheManager.formName(LogsExample.class, "lengths"), 100, String::length);
        // proxy is asked three times and cache once, so the stats can show two misses and two
        // hits.
        for (String word : new String[] {"proxy", "cache", "proxy", "proxy"}) {
            lengths.get(word);
        }
        System.out.println("cache stats: " + CaffeineCacheManager.getCacheStats().toString(2));

        long now = System.currentTimeMillis();
        // The range starts 90 minutes, 5,400,000 ms, before now.
        System.out.println("date range: " + DateUtil.readableDateRange(now - 90 * 60_000L, now, TimeZone.getTimeZone("UTC")));

        System.out.println("security framework: needs signature " + SecurityFrameworkFactory.needISCSignature(URI.create("http://127.0.0.1/api/logs"), "POST"));
    }
}
