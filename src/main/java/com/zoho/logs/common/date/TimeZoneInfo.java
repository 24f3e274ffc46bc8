package com.zoho.logs.common.date;

import java.time.ZoneId;
import java.util.TimeZone;

public class TimeZoneInfo {

    private TimeZoneInfo() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Unlike TimeZone.getTimeZone, an unknown zone ID throws instead of turning into GMT.
     */
    public static TimeZone getTimeZone(String zoneId) {
        return TimeZone.getTimeZone(ZoneId.of(zoneId));
    }
}
