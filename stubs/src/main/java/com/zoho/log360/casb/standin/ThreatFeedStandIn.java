// Stand-in for the threat-feed service that crps controller/ata/TAController calls, at the threatFeed.url of
// crps-standins.properties (the controller stand-in hands that URL and the refresh token to the proxy):
// - GET /getAccessToken?refToken=<threatFeed.refreshToken> issues an access token ({"oAuthAccessToken","ttl"} in ms);
// - POST /getThreatAnalyticsFeedUpdates?PARAMETERS=<JSON>, with "Authorization: Zoho-oauthtoken <access token>":
//   for FeedType IP or DOMAIN without PartNumber, the meta of the one full update it holds (threatFeed.version),
//   STATUS_CODE "0" when the asked Version is older, else "TA103"; with PartNumber, that part (threatFeed.partBytes
//   bytes each) of the IP feed file (threatFeed.ipFeed, sent as is) or of the gzip of the domain feed file
//   (threatFeed.domainFeed); for FeedType TIP, the names of the .bin files in threatFeed.tipDir, or the file named
//   by FileName (threat-intel indicator lines "<indicator>,<score>,<category>[;<category>...]").
package com.zoho.log360.casb.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ThreatFeedStandIn extends StandInServer {

    private static final long TOKEN_TTL_MILLIS = 3_600_000;

    private final String refreshToken;
    private final long version;
    private final int partBytes;
    private final Map<String, byte[]> feeds;
    private final Path tipDir;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public ThreatFeedStandIn() throws Exception {
        this(settings("crps-standins.properties"));
    }

    private ThreatFeedStandIn(Properties settings) throws Exception {
        super(settings.getProperty("threatFeed.url"));
        refreshToken = settings.getProperty("threatFeed.refreshToken");
        version = Long.parseLong(settings.getProperty("threatFeed.version"));
        partBytes = Integer.parseInt(settings.getProperty("threatFeed.partBytes"));
        ByteArrayOutputStream domainFeed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(domainFeed)) {
            gzip.write(Files.readAllBytes(Path.of(settings.getProperty("threatFeed.domainFeed"))));
        }
        feeds = Map.of("IP", Files.readAllBytes(Path.of(settings.getProperty("threatFeed.ipFeed"))),
                "DOMAIN", domainFeed.toByteArray());
        tipDir = Path.of(settings.getProperty("threatFeed.tipDir"));

        route("/getAccessToken", (exchange, query) -> {
            if (!refreshToken.equals(query.get("refToken"))) {
                json(exchange, 401, new JSONObject().put("error", "invalid refresh token"));
                return;
            }
            String token = UUID.randomUUID().toString();
            accessTokens.add(token);
            json(exchange, 200, new JSONObject().put("oAuthAccessToken", token).put("ttl", TOKEN_TTL_MILLIS));
        });
        route("/getThreatAnalyticsFeedUpdates", this::feedUpdates);
    }

    private void feedUpdates(HttpExchange exchange, Map<String, String> query) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Zoho-oauthtoken ") || !accessTokens.contains(authorization.substring(16))) {
            json(exchange, 401, new JSONObject().put("error", "invalid access token"));
            return;
        }
        JSONObject params = new JSONObject(query.getOrDefault("PARAMETERS", "{}"));
        String feedType = params.optString("FeedType");
        if (feedType.equals("TIP")) {
            List<String> fileNames = tipFiles();
            if (!params.has("FileName")) {
                json(exchange, 200, new JSONObject().put("STATUS_CODE", "0").put("FileNames", fileNames));
            } else if (fileNames.contains(params.getString("FileName"))) {
                reply(exchange, 200, "application/octet-stream", Files.readAllBytes(tipDir.resolve(params.getString("FileName"))));
            } else {
                json(exchange, 404, new JSONObject().put("error", "no such file"));
            }
            return;
        }
        byte[] feed = feeds.get(feedType);
        if (feed == null) {
            json(exchange, 400, new JSONObject().put("error", "unknown feed type"));
        } else if (params.has("PartNumber")) {
            int from = params.getInt("PartNumber") * partBytes;
            reply(exchange, 200, "application/octet-stream",
                    Arrays.copyOfRange(feed, Math.min(from, feed.length), Math.min(from + partBytes, feed.length)));
        } else if (params.optLong("Version", -1) < version) {
            json(exchange, 200, new JSONObject().put("STATUS_CODE", "0").put("FileType", "FULL").put("Version", version)
                    .put("FileName", feedType.toLowerCase() + "_feed_" + version)
                    .put("PartsCount", (feed.length + partBytes - 1) / partBytes));
        } else {
            json(exchange, 200, new JSONObject().put("STATUS_CODE", "TA103"));
        }
    }

    private List<String> tipFiles() throws IOException {
        try (Stream<Path> files = Files.list(tipDir)) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".bin")).sorted().toList();
        }
    }
}
