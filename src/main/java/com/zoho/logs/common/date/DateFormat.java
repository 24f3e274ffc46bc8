package com.zoho.logs.common.date;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

/**
 * Date-time formats named after their pattern ("_hyphen_" for '-', "_colon_" for ':', "_space_"
 * for ' '). format uses the default zone unless one is given; parse reads text without a zone
 * in the default zone and throws IllegalArgumentException on text that does not fit.
 */
public enum DateFormat {
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss("dd-MM-yyyy HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z("dd-MM-yyyy HH:mm:ss z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z("dd-MM-yyyy HH:mm:ss Z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS("dd-MM-yyyy HH:mm:ss:SSS"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_Z("dd-MM-yyyy HH:mm:ss:SSS Z"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss("yyyy-MM-dd HH:mm:ss"),
    /** e.g. 2019-05-05T15:00:00Z or 2019-05-05T15:00:00.250+05:30 */
    ISO_DATE_TIME_RFC_3339(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

    private final DateTimeFormatter formatter;

    DateFormat(String pattern) {
        this(DateTimeFormatter.ofPattern(pattern));
    }

    DateFormat(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    public String format() {
        return format(System.currentTimeMillis());
    }

    public String format(long millis) {
        return format(millis, TimeZone.getDefault());
    }

    public String format(long millis, TimeZone timeZone) {
        return formatter.format(Instant.ofEpochMilli(millis).atZone(timeZone.toZoneId()));
    }

    public long parse(String text) {
        try {
            return ZonedDateTime.parse(text, formatter.withZone(ZoneId.systemDefault())).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Unparseable date " + text + " for " + name(), e);
        }
    }
}
