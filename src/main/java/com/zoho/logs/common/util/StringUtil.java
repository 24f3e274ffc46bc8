package com.zoho.logs.common.util;

import java.text.NumberFormat;
import java.util.Map;

public class StringUtil {

    private static final String[] NUMBER_UNITS = {"", "K", "M", "B", "T"};

    private StringUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static boolean isEmptyOrNull(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmptyOrNull(String str) {
        return !isEmptyOrNull(str);
    }

    /**
     * Short form of a count, e.g. 999 gives "999", 1234 gives "1.23K" and 5600000 gives "5.6M".
     */
    public static String humanReadableNumber(long number) {
        int unit = 0;
        double value = number;
        while (Math.abs(value) >= 1000 && unit < NUMBER_UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        return unit == 0 ? String.valueOf(number) : NumberUtil.getRoundedDecimal(2, value) + NUMBER_UNITS[unit];
    }

    /**
     * The number with grouping separators, e.g. 1234567 gives "1,234,567".
     */
    public static String getFormattedValue(long number) {
        return NumberFormat.getIntegerInstance(java.util.Locale.ENGLISH).format(number);
    }

    public static String getDefaultIfNullInMap(Map<String, String> map, String key, String defaultValue) {
        String value = map.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The part of str after the first occurrence of marker, or str itself when marker is absent.
     */
    public static String getSuffix(String str, String marker) {
        int index = str.indexOf(marker);
        return index < 0 ? str : str.substring(index + marker.length());
    }
}
