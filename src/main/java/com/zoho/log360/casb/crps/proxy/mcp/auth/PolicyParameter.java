package com.zoho.log360.casb.crps.proxy.mcp.auth;

import java.math.BigInteger;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One extra clause attached to a policy. Records live as JSON inside the policy document's
 * top-level {@code mcpParameters} array.
 *
 * Envelope (every entry):
 *   { "key": "ip1",
 *     "type": "IP",        // IP | TIME | SERVER | TOOL | TOOL_TYPE | DETECTION | USER_ATTR | COUNTRY
 *     "negate": false,
 *     ...kind-specific fields... }
 * key     non-empty id; entries without one are skipped. Takes no part in matching.
 * negate  flips THIS clause's verdict only. false = match when inside; true = match when outside.
 *         Absent = false.
 *
 * Kind-specific fields:
 *   IP         ranges:    [ {from,to} ]   client IP ranges
 *              addresses: [ "ip" ]        individual client IPs
 *   TIME       daysMask: bit0=Sun...bit6=Sat; fromMinute/toMinute 0..1439 (from>to wraps midnight)
 *   SERVER     ids:[...]  called server ids
 *   TOOL       ids:[...]  called tool ids
 *   TOOL_TYPE  values:[...]   called tool types, lower-cased
 *   USER_ATTR  attr:name, compare:"EQUALS"|"CONTAINS"|"STARTS_WITH", values:[...] lower-cased
 *              user attribute value vs a configured value. An empty attribute fails closed.
 *   COUNTRY    values:[...] country codes, lower-cased; an unresolvable country fails closed.
 *   DETECTION  scope:"INPUT"|"OUTPUT"|"BOTH", patterns:[regex...]       regex vs input/output text
 *
 * Missing data fails CLOSED, never "matches everything": IP without clientIp, TIME without a clock,
 * SERVER/TOOL/TOOL_TYPE without a resolved name, DETECTION without in-scope text all evaluate
 * false, for positive and negated clauses alike. Broken values are tolerated: unknown kinds are
 * skipped, and an invalid regex is dropped instead of throwing mid-evaluation.
 */
public record PolicyParameter(
        String key,
        Type type,
        List<IpRange> ipRanges,
        Set<String> ipAddresses,
        int daysMask,
        int fromMinute,
        int toMinute,
        Set<String> ids,
        String detectionScope,
        List<Pattern> detectionPatterns,
        String userAttr,
        String attrCompare,
        boolean negate) {

    private static final Logger log = LoggerFactory.getLogger(PolicyParameter.class);

    /**
     * UNKNOWN comes only from parseType for unrecognised names; fromPolicyJson never stores it,
     * and both matches and resolvable treat it as false.
     */
    public enum Type { IP, TIME, SERVER, TOOL, TOOL_TYPE, DETECTION, USER_ATTR, COUNTRY, UNKNOWN }

    /**
     * Bounds are kept as text and parsed again on every match; both ends are inclusive.
     */
    public record IpRange(String from, String to) {}

    /** Runtime match context; any field may be null ("can't be sure" -> no match). */
    public record MatchContext(
            String clientIp,
            LocalDateTime now,
            String calledServerId,
            String calledToolId,
            String calledToolType,
            String inputText,  // text scanned by DETECTION scope INPUT
            String outputText, // text scanned by DETECTION scope OUTPUT
            Map<String, String> userAttributes, // user attributes looked up by USER_ATTR
            /* country code of the client; null when unresolvable -> COUNTRY fails closed. */
            String country) {}

    /** Parse the whole top-level mcpParameters list off a policy document; null/missing -> empty. */
    public static List<PolicyParameter> fromPolicyJson(JSONObject policyJson) {
        // Entries that are not objects, lack a non-empty key or name an unknown type are skipped,
        // so the result can be shorter than the array; order is kept.
        if (policyJson == null) return List.of();
        JSONArray arr = policyJson.optJSONArray("mcpParameters");
        if (arr == null) return List.of();
        List<PolicyParameter> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String key = o.optString("key", null);
            if (key == null || key.isEmpty()) continue;
            boolean negate = o.optBoolean("negate", false);
            // Each kind fills only its own fields and gets zero or empty values elsewhere, which
            // resolvable never reads for that kind.
            switch (parseType(o.optString("type", ""))) {
                case IP -> out.add(new PolicyParameter(key, Type.IP,
                        parseRanges(o), parseAddresses(o),
                        0, 0, 0, Set.of(), null, List.of(), null, null, negate));
                // daysMask defaults to 0, which makes the clause unresolvable, so a TIME entry
                // without daysMask never matches; toMinute defaults to 1439 (23:59), so omitting
                // both bounds covers the whole day.
                case TIME -> out.add(new PolicyParameter(key, Type.TIME,
                        List.of(), Set.of(),
                        o.optInt("daysMask", 0), o.optInt("fromMinute", 0), o.optInt("toMinute", 23 * 60 + 59),
                        Set.of(), null, List.of(), null, null, negate));
                case SERVER -> out.add(new PolicyParameter(key, Type.SERVER,
                        List.of(), Set.of(), 0, 0, 0, parseIds(o), null, List.of(), null, null, negate));
                case TOOL -> out.add(new PolicyParameter(key, Type.TOOL,
                        List.of(), Set.of(), 0, 0, 0, parseIds(o), null, List.of(), null, null, negate));
                // TOOL_TYPE, USER_ATTR and COUNTRY reuse ids for their lower-cased values, while
                // SERVER and TOOL ids stay exact and case-sensitive.
                case TOOL_TYPE -> out.add(new PolicyParameter(key, Type.TOOL_TYPE,
                        List.of(), Set.of(), 0, 0, 0, parseValuesLower(o), null, List.of(), null, null, negate));
                // A scope other than INPUT, OUTPUT or BOTH selects no text, so the clause is
                // unresolvable and never matches.
                case DETECTION -> out.add(new PolicyParameter(key, Type.DETECTION,
                        List.of(), Set.of(), 0, 0, 0, Set.of(),
                        o.optString("scope", "INPUT").trim().toUpperCase(),
                        parsePatterns(o), null, null, negate));
                // Any compare mode other than CONTAINS or STARTS_WITH is treated as EQUALS at
                // match time.
                case USER_ATTR -> out.add(new PolicyParameter(key, Type.USER_ATTR,
                        List.of(), Set.of(), 0, 0, 0, parseValuesLower(o),
                        null, List.of(), o.optString("attr", null),
                        o.optString("compare", "EQUALS").trim().toUpperCase(), negate));
                case COUNTRY -> out.add(new PolicyParameter(key, Type.COUNTRY,
                        List.of(), Set.of(), 0, 0, 0, parseValuesLower(o),
                        null, List.of(), null, null, negate));
                default -> {} // unknown kind skipped
            }
        }
        return out;
    }

    /**
     * Data present -> this positive clause holds or not (`negate` inverts). Data missing -> false:
     * UNPROVEN, never "passed", so a negated clause never passes on absent data either. Same rule
     * for the positive case — see the class javadoc.
     */
    public boolean matches(MatchContext m) {
        // Must run before the switch. It guarantees that the context fields dereferenced below,
        // such as tool type and country, are non-null, and it returns false before negate can flip
        // the verdict.
        if (!resolvable(m)) return false;
        boolean positive = switch (type) {
            case IP -> ipMatches(m.clientIp());
            case TIME -> timeMatches(m.now());
            case SERVER -> ids.contains(m.calledServerId());
            case TOOL -> ids.contains(m.calledToolId());
            case TOOL_TYPE -> ids.contains(m.calledToolType().toLowerCase());
            case DETECTION -> detectionMatches(m);
            case USER_ATTR -> userAttrMatches(m);
            case COUNTRY -> ids.contains(m.country().toLowerCase());
            case UNKNOWN -> false;
        };
        return negate ? !positive : positive;
    }

    /** True when the context carries enough to evaluate this parameter at all. */
    private boolean resolvable(MatchContext m) {
        return switch (type) {
            case IP -> m.clientIp() != null && !m.clientIp().isEmpty()
                    && ((ipRanges != null && !ipRanges.isEmpty())
                    || (ipAddresses != null && !ipAddresses.isEmpty()));
            case TIME -> m.now() != null && daysMask != 0;
            case SERVER -> m.calledServerId() != null && ids != null && !ids.isEmpty();
            case TOOL -> m.calledToolId() != null && ids != null && !ids.isEmpty();
            case TOOL_TYPE -> m.calledToolType() != null && ids != null && !ids.isEmpty();
            // For BOTH, one non-empty text is enough to resolve; detectionMatches then scans both
            // texts.
            case DETECTION -> detectionPatterns != null && !detectionPatterns.isEmpty() && inScopeText(m) != null;
            case USER_ATTR -> userAttr != null && ids != null && !ids.isEmpty()
                    && m.userAttributes() != null
                    && m.userAttributes().get(userAttr) != null
                    && !m.userAttributes().get(userAttr).isEmpty();
            case COUNTRY -> m.country() != null && !m.country().isEmpty() && ids != null && !ids.isEmpty();
            case UNKNOWN -> false;
        };
    }

    /** Text scanned by DETECTION: INPUT->inputText, OUTPUT->outputText, BOTH->inputText if present, else outputText; else null. */
    private String inScopeText(MatchContext m) {
        boolean wantInput = "INPUT".equals(detectionScope) || "BOTH".equals(detectionScope);
        boolean wantOutput = "OUTPUT".equals(detectionScope) || "BOTH".equals(detectionScope);
        if (wantInput && m.inputText() != null && !m.inputText().isEmpty()) return m.inputText();
        if (wantOutput && m.outputText() != null && !m.outputText().isEmpty()) return m.outputText();
        return null;
    }

    private boolean detectionMatches(MatchContext m) {
        if (detectionPatterns == null || detectionPatterns.isEmpty()) return false;
        boolean wantInput = "INPUT".equals(detectionScope) || "BOTH".equals(detectionScope);
        boolean wantOutput = "OUTPUT".equals(detectionScope) || "BOTH".equals(detectionScope);
        return (wantInput && anyMatch(m.inputText())) || (wantOutput && anyMatch(m.outputText()));
    }

    /** USER_ATTR: the user's attribute value must relate to ANY configured value by compare mode. */
    private boolean userAttrMatches(MatchContext m) {
        if (userAttr == null || ids == null || ids.isEmpty() || m.userAttributes() == null) return false;
        String v = m.userAttributes().get(userAttr);
        if (v == null || v.isEmpty()) return false;
        // The attribute is trimmed and lower-cased to line up with the stored values. For example,
        // " Finance-EU " with STARTS_WITH "finance" is a hit.
        String lower = v.trim().toLowerCase();
        for (String expected : ids) {
            boolean hit = switch (attrCompare == null ? "EQUALS" : attrCompare) {
                case "CONTAINS" -> lower.contains(expected);
                case "STARTS_WITH" -> lower.startsWith(expected);
                default -> lower.equals(expected);
            };
            if (hit) return true;
        }
        return false;
    }

    private boolean anyMatch(String text) {
        if (text == null || text.isEmpty()) return false;
        for (Pattern p : detectionPatterns) {
            // find() looks for the pattern anywhere in the text, not a whole-string match; null
            // entries are skipped.
            if (p != null && p.matcher(text).find()) return true;
        }
        return false;
    }

    // ---- IP match (min/max range + individual IPs) -------------------------------------------

    /** Only addresses of the same family (same byte length) compare. */
    private boolean ipMatches(String clientIp) {
        BigInteger ip = ipToInt(clientIp);
        if (ip == null) return false;
        int len = ipByteLen(clientIp);
        if (ipAddresses != null) {
            for (String a : ipAddresses) {
                if (ip.equals(ipToInt(a)) && len == ipByteLen(a)) return true;
            }
        }
        if (ipRanges != null) {
            for (IpRange r : ipRanges) {
                BigInteger from = ipToInt(r.from());
                BigInteger to = ipToInt(r.to());
                // A range with an unparseable bound is skipped without failing the rest of the
                // clause.
                if (from == null || to == null) continue;
                // Both ends are inclusive, so a range whose from is greater than its to never
                // matches.
                if (len == ipByteLen(r.from()) && len == ipByteLen(r.to())
                        && ip.compareTo(from) >= 0 && ip.compareTo(to) <= 0) return true;
            }
        }
        return false;
    }

    private static BigInteger ipToInt(String ip) {
        byte[] b = ipBytes(ip);
        return b == null ? null : new BigInteger(1, b);
    }

    /** 4 for IPv4, 16 for IPv6, -1 when unparseable. */
    private static int ipByteLen(String ip) {
        byte[] b = ipBytes(ip);
        return b == null ? -1 : b.length;
    }

    private static byte[] ipBytes(String ip) {
        if (ip == null || ip.isEmpty()) return null;
        if (!looksLikeIp(ip)) return null; // guard InetAddress.getByName's slow hostname fallback
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean looksLikeIp(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only digits, hex letters, dots and colons pass, so brackets, '%' zone suffixes and
            // strings with other letters are rejected before InetAddress is called.
            boolean ok = (c >= '0' && c <= '9') || c == '.' || c == ':' || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
            if (!ok) return false;
        }
        return true;
    }

    // ---- TIME match --------------------------------------------------------------------------

    private boolean timeMatches(LocalDateTime now) {
        if (now == null) return false;
        // getValue() runs from Mon=1 to Sun=7, so % 7 maps Sunday to 0 to match daysMask bit0. For
        // example, a mask of 62 (bits 1-5) selects Monday to Friday.
        int dayIdx = now.getDayOfWeek().getValue() % 7; // Sun=0 .. Sat=6
        // The day test uses the current date, so in a window that wraps midnight the part after
        // midnight is governed by the next day's bit.
        if ((daysMask & (1 << dayIdx)) == 0) return false;
        // Seconds are ignored and toMinute is inclusive, so 1439 covers everything up to 23:59:59.
        int minute = now.getHour() * 60 + now.getMinute();
        if (fromMinute <= toMinute) return minute >= fromMinute && minute <= toMinute;
        return minute >= fromMinute || minute <= toMinute; // wraps midnight, e.g. 22:00-06:00
    }

    // ---- parsing helpers ---------------------------------------------------------------------

    private static Type parseType(String s) {
        if (s == null) return Type.UNKNOWN;
        // Type names are trimmed and matched without regard to case.
        return switch (s.trim().toUpperCase()) {
            case "IP" -> Type.IP;
            case "TIME" -> Type.TIME;
            case "SERVER" -> Type.SERVER;
            case "TOOL" -> Type.TOOL;
            case "TOOL_TYPE" -> Type.TOOL_TYPE;
            case "DETECTION" -> Type.DETECTION;
            case "USER_ATTR" -> Type.USER_ATTR;
            case "COUNTRY" -> Type.COUNTRY;
            default -> Type.UNKNOWN;
        };
    }

    private static List<IpRange> parseRanges(JSONObject o) {
        JSONArray a = o.optJSONArray("ranges");
        if (a == null) return List.of();
        List<IpRange> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.optJSONObject(i);
            if (r == null) continue;
            String from = r.optString("from", null);
            String to = r.optString("to", null);
            // Ranges missing either bound are dropped at parse time.
            if (from != null && !from.isEmpty() && to != null && !to.isEmpty()) out.add(new IpRange(from, to));
        }
        return out;
    }

    private static Set<String> parseAddresses(JSONObject o) {
        return parseStringSet(o.optJSONArray("addresses"));
    }

    private static Set<String> parseIds(JSONObject o) {
        return parseStringSet(o.optJSONArray("ids"));
    }

    private static Set<String> parseValuesLower(JSONObject o) {
        JSONArray a = o.optJSONArray("values");
        if (a == null) return Set.of();
        Set<String> out = new LinkedHashSet<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, null);
            if (s != null && !s.isEmpty()) out.add(s.trim().toLowerCase());
        }
        return out;
    }

    private static List<Pattern> parsePatterns(JSONObject o) {
        JSONArray a = o.optJSONArray("patterns");
        if (a == null) return List.of();
        List<Pattern> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            String rx = a.optString(i, null);
            // If every pattern is blank or fails to compile, the list ends up empty and the clause
            // is never resolvable.
            if (rx == null || rx.isEmpty()) continue;
            try {
                out.add(Pattern.compile(rx));
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
                /* Broken pattern: skip it so it never matches, instead of throwing
                   mid-evaluation. */
                log.warn("DETECTION pattern '{}' in policy parameter '{}' failed to compile; it will not match: {}",
                        rx, o.optString("key", "?"), e.getMessage());
            }
        }
        return out;
    }

    private static Set<String> parseStringSet(JSONArray a) {
        if (a == null) return Set.of();
        // The LinkedHashSet drops duplicates and keeps the configured order; values are stored as
        // given, without trimming or case folding.
        Set<String> out = new LinkedHashSet<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, null);
            if (s != null && !s.isEmpty()) out.add(s);
        }
        return out;
    }
}
