/*
 * Parses and checks raw HTTP header values into typed results. The parsing helpers return null
 * instead of throwing when a value is absent or unparseable, while getEtag rejects a malformed tag
 * through Validate.
 */
package com.zoho.stratus.sdk.core.http.internal;

import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public final class HttpHeaders {

    /**
     * The asctime() pattern has no zone field, so GMT is attached to it and to the RFC 1123
     * formatter.
     */
    private static final ZoneId GMT = ZoneId.of("GMT");

    // RFC-7231: IMF Fixdate, obsolete RFC 850 format, ANSI C's asctime() format
    private static final DateTimeFormatter[] DATE_PARSERS = {
        DateTimeFormatter.RFC_1123_DATE_TIME,
        DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
        DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.US).withZone(GMT)
    };

    private static final DateTimeFormatter RFC_1123_FORMATTER = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).withZone(GMT);

    /**
     * Empty or non-numeric input gives null: "12a" yields null and "42" yields 42. Long.parseLong
     * also accepts a sign, so "-5" yields -5.
     */
    public static Long getContentLength(String contentLengthHeader) {
        if (!Strings.isEmpty(contentLengthHeader)) {
            try {
                return Long.parseLong(contentLengthHeader);
            } catch (NumberFormatException ignored) {}
        }
        return null;
    }

    /**
     * Returns the locale of the first entry the comma slicer yields, so "da,en" gives the da
     * locale; null or empty input gives null.
     */
    public static Locale getContentLanguage(String contentLanguageHeader) {
        if (!Strings.isEmpty(contentLanguageHeader)) {
            for (String s : Strings.slicer(contentLanguageHeader, ',')) {
                Locale l = Locale.forLanguageTag(s);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Checks only the tag's shape: a quoted value, or one starting with W/ and ending with a
     * quote, passes, while a bare abc fails. Null or empty values skip validation and are returned
     * unchanged.
     */
    public static String getEtag(String etagHeader) {
        if (Strings.hasLength(etagHeader)) {
            Validate.isTrue(etagHeader.startsWith("\"") || etagHeader.startsWith("W/"), "invalid etag: does not start with W/ or \"");
            Validate.isTrue(etagHeader.endsWith("\""), "invalid etag: does not end with \"");
        }
        return etagHeader;
    }

    /**
     * Accepts digits, a hyphen, then digits, with either side allowed to be empty. 0-499, 500- and
     * -500 are valid, but bytes=0-499 fails on its prefix. 1-2-3 fails because its tail still
     * holds a hyphen, and null or empty input is invalid.
     */
    public static boolean validRangeHeader(String rangeHeader) {
        if (Strings.hasLength(rangeHeader)) {
            int hyphen = rangeHeader.indexOf('-');
            if (hyphen < 0) {
                return false;
            }
            String firstString = rangeHeader.substring(0, hyphen);
            if (containsNonNumericChar(firstString)) {
                return false;
            }
            String lastString =  rangeHeader.substring(hyphen + 1);
            if (containsNonNumericChar(lastString)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean containsNonNumericChar(String string) {
        for (int i = 0, size = string.length(); i < size; i++)  {
            char c = string.charAt(i);
            if (c < '0' || c > '9') {
                return true;
            }
        }
        return false;
    }

    public static ZonedDateTime getDate(String dateHeader) {
        return getFirstZonedDateTime(dateHeader);
    }

    /**
     * Drops anything after the first ';', then tries the parsers in array order, and the first
     * success wins. Input shorter than three characters, or matching no format, gives null.
     */
    private static ZonedDateTime getFirstZonedDateTime(String header) {
        if (header != null && header.length() >= 3) {
            int parametricNameIndex = header.indexOf(';');
            if (parametricNameIndex != -1) {
                header = header.substring(0, parametricNameIndex);
            }
            for (DateTimeFormatter dateParser : DATE_PARSERS) {
                try {
                    return ZonedDateTime.parse(header, dateParser);
                } catch (DateTimeParseException ignore) {}
            }
        }
        return null;
    }

}
