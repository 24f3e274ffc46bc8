package com.zoho.stratus.sdk.utils;

/**
 * Utility methods around {@link Number} and its derivatives.
 */
public final class Numbers {
    /**
     * Checks if the specified number is &gt; 0L (strictly greater). This test is <tt>null</tt> safe, it will return <tt>false</tt> when
     * the number is <tt>null</tt>.
     *
     * @param number The number to test for positiveness; may be <tt>null</tt>.
     * @return <tt>true</tt> if test passes; <tt>false</tt> otherwise.
     */
    public static boolean isPositive(final Long number) {
        // A null argument counts as not positive, which avoids a NullPointerException on unboxing.
        if (number == null) {
            return false;
        }
        // Zero and negative values fail the check: 0L gives false, 1L gives true.
        return number > 0;
    }
}
