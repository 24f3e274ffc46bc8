/*
 * Converts byte counts to gigabytes.
 */
package com.zoho.logs.common.util;

public class SizeUtil {

    private SizeUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static double covertBytesToGB(long bytes) {
        // Dividing as a double keeps the fraction, e.g. half of ONE_GB gives 0.5.
        return (double) bytes / ByteUtil.ONE_GB;
    }
}
