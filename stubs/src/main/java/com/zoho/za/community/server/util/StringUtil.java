// Stand-in for the community server's string helpers that the community client uses.
package com.zoho.za.community.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

    public static boolean isNullorEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isAnyNullOrEmpty(String... values) {
        for (String value : values) {
            if (isNullorEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static Date stringToDate(String value, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(value);
    }
}
