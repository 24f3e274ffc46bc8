// Stand-in for the IP-geolocation service that crps controller/ipservice/IPServiceController calls, at the
// ipservice.properties host and path: GET ?ip=... with "Authorization: Bearer <JWT>". The JWT must be signed
// (HS256) with the ipservice.jwtSecret key and unexpired, else 401. It answers the country code, name and time
// zone of the longest matching prefix in the CIDR table file named by ipservice.table in crps-standins.properties
// (lines "cidr,code,name,time zone"; IPv4, "0.0.0.0/0" matches every address), 404 when none matches.
package com.zoho.log360.casb.standin;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class IPServiceStandIn extends StandInServer {

    private record Row(long network, int prefix, String code, String name, String timeZone) {
    }

    private final JwtParser jwtParser;
    private final List<Row> table = new ArrayList<>();

    public IPServiceStandIn() throws Exception {
        this(settings("ipservice.properties"));
    }

    private IPServiceStandIn(Properties ipService) throws Exception {
        super(ipService.getProperty("com.zoho.log360.ipservice.hostname"));
        jwtParser = Jwts.parser()
                .verifyWith(Keys.hmacShaKeyFor(Decoders.BASE64.decode(ipService.getProperty("com.zoho.log360.ipservice.jwtSecret"))))
                .build();
        for (String line : Files.readAllLines(Path.of(settings("crps-standins.properties").getProperty("ipservice.table")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split(",", 4);
                String[] cidr = fields[0].trim().split("/");
                table.add(new Row(ipv4(cidr[0]), Integer.parseInt(cidr[1]), fields[1].trim(), fields[2].trim(), fields[3].trim()));
            }
        }
        route(ipService.getProperty("com.zoho.log360.ipservice.getIpInfo"), (exchange, query) -> {
            try {
                jwtParser.parseSignedClaims(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
            } catch (JwtException | IllegalArgumentException e) {
                json(exchange, 401, new JSONObject().put("error", "invalid token"));
                return;
            }
            Row row = lookup(query.get("ip"));
            if (row == null) {
                json(exchange, 404, new JSONObject().put("error", "no location"));
            } else {
                json(exchange, 200, new JSONObject().put("COUNTRY_CODE", row.code()).put("COUNTRY_NAME", row.name())
                        .put("TIMEZONE", row.timeZone()));
            }
        });
    }

    private Row lookup(String ip) {
        long address = ip == null ? -1 : ipv4(ip);
        Row best = null;
        for (Row row : table) {
            boolean matches = row.prefix() == 0
                    || address >= 0 && (address >>> (32 - row.prefix())) == (row.network() >>> (32 - row.prefix()));
            if (matches && (best == null || row.prefix() > best.prefix())) {
                best = row;
            }
        }
        return best;
    }

    /** The address as a number, or -1 when it is not dotted IPv4. */
    private static long ipv4(String ip) {
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4) {
            return -1;
        }
        long value = 0;
        for (String octet : octets) {
            try {
                value = value << 8 | Integer.parseInt(octet);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }
}
