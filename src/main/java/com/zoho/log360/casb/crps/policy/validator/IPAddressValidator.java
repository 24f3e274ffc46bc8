package com.zoho.log360.casb.crps.policy.validator;

import com.zoho.log360.casb.crps.util.IPAddressFormat;

import java.util.regex.Pattern;

/**
 * Recognises IPv4 addresses and compares them by their numeric value.
 */
public class IPAddressValidator {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    public static boolean isIPAddress(String value) {
        return value != null && IPV4.matcher(value).matches();
    }

    /** Whether actual is the same address as expected or comes after it. */
    public static boolean isIPAddressGreaterThanExpectedValue(String actual, String expected) {
        return isIPAddress(actual) && isIPAddress(expected)
                && new IPAddressFormat(actual).getDecimal() >= new IPAddressFormat(expected).getDecimal();
    }

    /** Whether actual is the same address as expected or comes before it. */
    public static boolean isIPAddressLesserThanExpectedValue(String actual, String expected) {
        return isIPAddress(actual) && isIPAddress(expected)
                && new IPAddressFormat(actual).getDecimal() <= new IPAddressFormat(expected).getDecimal();
    }
}
