/*
 * Works out the day of week and a timestamp for the current moment as seen in a client's timezone,
 * given as an offset string such as "+0530" or "+530". getIpLocationDateTime shifts the current
 * UTC time by that offset and keeps the UTC zone label, so the wall-clock fields read as local
 * time.
 */
package com.zoho.log360.casb.crps.entities;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public record RequestOccurrence(int dayOfWeek, long timestamp) {

    public static RequestOccurrence getRequestOccurrence(String timeZone) {
        OffsetDateTime currentDateTime = OffsetDateTime.now(ZoneOffset.UTC);
        OffsetDateTime ipLocationDateTime = getIpLocationDateTime(timeZone, currentDateTime);
        OffsetDateTime modifiedUTCTime = getModifiedUTCTime(ipLocationDateTime, currentDateTime);

        return new RequestOccurrence(
                ipLocationDateTime.getDayOfWeek().getValue(),
                modifiedUTCTime.toInstant().toEpochMilli()
        );
    }

    private static OffsetDateTime getIpLocationDateTime(String timezone, OffsetDateTime currentDateTime) {
        // "+0530" (length 5) gives hours "05" and minutes "30". "+530" (length 4) gives "5" and
        // "30". "+5" leaves minutes empty and parseInt throws.
        int hours = Integer.parseInt(timezone.length() > 4 ? timezone.substring(1, 3) : timezone.substring(1, 2));
        int minutes = Integer.parseInt(timezone.length() > 4 ? timezone.substring(3) : timezone.substring(2));
        char sign = timezone.charAt(0);
        OffsetDateTime ipLocationDateTime;
        // Any sign character other than '+' subtracts the offset.
        if (sign == '+') {
            ipLocationDateTime = currentDateTime.plusHours(hours);
            ipLocationDateTime = ipLocationDateTime.plusMinutes(minutes);
        } else {
            ipLocationDateTime = currentDateTime.minusHours(hours);
            ipLocationDateTime = ipLocationDateTime.minusMinutes(minutes);
        }
        return ipLocationDateTime;
    }

    private static OffsetDateTime getModifiedUTCTime(OffsetDateTime ipLocationDateTime, OffsetDateTime currentDateTime) {
        // Both branches add (local hour − UTC hour), so the result keeps the UTC date and minutes
        // but takes the local hour. At 10:10 UTC with +0530, local time is 15:40, so the result is
        // 15:10. At 22:10 UTC, local time is 03:40, so it subtracts 19 hours and gives 03:10 on
        // the same UTC date.
        if (ipLocationDateTime.getHour() > currentDateTime.getHour() && currentDateTime.getHour() + (ipLocationDateTime.getHour() - currentDateTime.getHour()) <= 23) {
            return currentDateTime.plusHours(ipLocationDateTime.getHour() - currentDateTime.getHour());
        }
        return currentDateTime.minusHours(currentDateTime.getHour() - ipLocationDateTime.getHour());
    }

    public static String getFormattedDateTime(String timezone) {
        // Formats the local wall-clock time, e.g. 15:40 for 10:10 UTC at +0530.
        OffsetDateTime offsetDateTime = getIpLocationDateTime(timezone, OffsetDateTime.now(ZoneOffset.UTC));
        return offsetDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static long getDateTimeInMillis(String timezone) {
        // Returns UTC epoch milliseconds plus the offset, since the shifted time still carries a
        // UTC offset.
        return getIpLocationDateTime(timezone, OffsetDateTime.now(ZoneOffset.UTC)).toInstant().toEpochMilli();
    }
}
