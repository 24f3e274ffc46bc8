/*
 * Stand-in for the PII detection library com.zlabs.pii, which no registry serves. It finds
 * personal data by rules alone: e-mail addresses, card numbers (Luhn check), IBANs (mod 97
 * check), IPv4 addresses, phone numbers and person names (a title or phrase before them, or a
 * common given name). The library's detection models, which the caller would load from its server
 * folder, are not shipped, so init loads nothing.
 *
 * A candidate's score is the regex score, plus the context score when a context word of its kind
 * stands in the 15 characters before it, plus the checksum score (positive, negative, or the no-checksum
 * score where none applies). E-mail addresses take the mail score; phone numbers that start with
 * "+" or "(" or have context take the phone score. A name takes the dictionary score for a common
 * given name, the context score for a title or phrase before it, and the no-checksum score when it
 * has either. A candidate at or above the threshold is reported, unless it overlaps one found
 * before it (kinds are searched in the order above).
 */
package com.zlabs.pii;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIQuery {

    private static final List<PIIType> ORDER = List.of(PIIType.INTERNATIONALEMAIL, PIIType.EUDEBITCARD, PIIType.INTERNATIONALIBAN,
            PIIType.INTERNATIONALIP, PIIType.INTERNATIONALPHONENUMBER, PIIType.PERSONNAME);
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern CARD = Pattern.compile("(?<![\\w-])\\d(?:[ -]?\\d){12,18}(?![\\w-])");
    private static final Pattern IBAN = Pattern.compile("\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]){11,30}\\b");
    private static final Pattern IP = Pattern.compile("(?<![\\d.])(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?![\\d.])");
    private static final Pattern PHONE = Pattern.compile("(?<![\\w+])[+(]?\\d[\\d ().-]{5,}\\d(?!\\w)");
    private static final Pattern NAME = Pattern.compile("\\b(?!(?:Mr|Mrs|Ms|Dr|Prof)\\b)(\\p{Lu}\\p{Ll}+)(\\s+\\p{Lu}\\p{Ll}+)?\\b");
    private static final Pattern NAME_CONTEXT = Pattern.compile("(?i)\\b(?:mr|mrs|ms|dr|prof|name is|i am|i'm|this is|dear|regards,?|thanks,?)\\.?\\s+$");
    private static final Set<String> GIVEN_NAMES = Set.of("james", "john", "robert", "michael", "william", "david", "richard", "joseph",
            "thomas", "charles", "mary", "patricia", "jennifer", "linda", "elizabeth", "barbara", "susan", "jessica", "sarah", "karen",
            "anna", "maria", "peter", "paul", "mark", "laura", "emma", "olivia", "priya", "rahul", "wei", "mohammed", "ahmed", "fatima");
    private static final List<List<String>> CONTEXT = List.of(List.of("email", "e-mail", "mail"), List.of("card", "debit", "credit", "visa", "mastercard", "maestro"),
            List.of("iban", "account", "bank"), List.of("ip", "address", "server", "host"), List.of("phone", "call", "mobile", "tel", "contact"), List.of());

    private final List<PIIType> types;
    private final String text;
    private final PIIScorer scorer;
    private final List<int[]> found = new ArrayList<>();

    public static void init(List<PIIType> types, boolean useGPU) throws PIIException {
    }

    public PIIQuery(List<PIIType> types, String text, String[] tokens, boolean useModels, PIIScorer scorer) {
        this.types = types;
        this.text = text;
        this.scorer = scorer;
    }

    /**
     * {LABEL:[{"text","startIndex","endIndex"}]} for each kind found; endIndex is exclusive.
     */
    public JSONObject findPII(boolean withScores) throws PIIException {
        if (text == null) {
            throw new PIIException("No text to search");
        }
        JSONObject result = new JSONObject();
        for (PIIType type : ORDER) {
            if (!types.contains(type)) {
                continue;
            }
            Matcher matcher = pattern(type).matcher(text);
            int from = 0;
            while (from < text.length() && matcher.find(from)) {
                from = matcher.end();
                String before = text.substring(Math.max(0, matcher.start() - 15), matcher.start()).toLowerCase();
                boolean context = CONTEXT.get(ORDER.indexOf(type)).stream().anyMatch(word -> before.matches("(?s).*\\b" + word + "\\b.*"));
                double score = score(type, matcher, context);
                if (type == PIIType.PERSONNAME && score < scorer.getThresholdScore()) {
                    from = matcher.end(1);
                }
                if (score >= scorer.getThresholdScore() && found.stream().noneMatch(span -> span[0] < matcher.end() && matcher.start() < span[1])) {
                    found.add(new int[]{matcher.start(), matcher.end()});
                    JSONObject occurrence = new JSONObject().put("text", matcher.group()).put("startIndex", matcher.start()).put("endIndex", matcher.end());
                    if (withScores) {
                        occurrence.put("score", score);
                    }
                    result.append(type.toString(), occurrence);
                }
            }
        }
        return result;
    }

    private static Pattern pattern(PIIType type) {
        switch (type) {
            case INTERNATIONALEMAIL: return EMAIL;
            case EUDEBITCARD: return CARD;
            case INTERNATIONALIBAN: return IBAN;
            case INTERNATIONALIP: return IP;
            case INTERNATIONALPHONENUMBER: return PHONE;
            default: return NAME;
        }
    }

    private double score(PIIType type, Matcher matcher, boolean context) {
        String match = matcher.group();
        double contextScore = context ? scorer.getContextScore() : 0;
        switch (type) {
            case INTERNATIONALEMAIL:
                return scorer.getMailScorer();
            case EUDEBITCARD:
                return scorer.getRegexScore() + contextScore + (luhn(match.replaceAll("\\D", "")) ? scorer.getPosChecksumScore() : scorer.getNegChecksumScore());
            case INTERNATIONALIBAN:
                return scorer.getRegexScore() + contextScore + (mod97(match.replace(" ", "")) ? scorer.getPosChecksumScore() : scorer.getNegChecksumScore());
            case INTERNATIONALIP:
                return scorer.getRegexScore() + contextScore + scorer.getNoChecksumScore();
            case INTERNATIONALPHONENUMBER:
                int digits = match.replaceAll("\\D", "").length();
                boolean marked = match.startsWith("+") || match.startsWith("(") || context;
                return digits >= 7 && digits <= 15 && marked ? scorer.getPhoneScorer() : scorer.getRegexScore();
            default:
                boolean dict = GIVEN_NAMES.contains(matcher.group(1).toLowerCase());
                boolean nameContext = NAME_CONTEXT.matcher(text.substring(Math.max(0, matcher.start() - 20), matcher.start())).find();
                return scorer.getRegexScore() + (nameContext ? scorer.getContextScore() : 0) + (dict ? scorer.getDictScore() : 0)
                        + (dict || nameContext ? scorer.getNoChecksumScore() : 0);
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * ISO 13616: the first four characters moved to the end, letters as 10 to 35, the number mod 97 is 1.
     */
    private static boolean mod97(String iban) {
        String moved = iban.substring(4) + iban.substring(0, 4);
        int remainder = 0;
        for (char c : moved.toCharArray()) {
            int value = Character.isDigit(c) ? c - '0' : c - 'A' + 10;
            remainder = (value > 9 ? remainder * 100 : remainder * 10) + value;
            remainder %= 97;
        }
        return remainder == 1;
    }
}
