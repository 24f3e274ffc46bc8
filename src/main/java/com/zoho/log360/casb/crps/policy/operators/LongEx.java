/*
 * Static comparisons on boxed Long values; each argument is unboxed, so neither may be null.
 */
package com.zoho.log360.casb.crps.policy.operators;

public class LongEx {
	public static boolean equals(Long val1, Long val2) {
		// Comparing primitive values avoids Long reference identity, which can differ for equal
		// numbers.
		return	val1.longValue() == val2.longValue();
	}

	public static boolean notEquals(Long val1, Long val2) {
		return !equals(val1, val2);
	}

	public static boolean lessThan(Long val1, Long val2) {
		return	val1 < val2;
	}

	public static boolean greaterThan(Long val1, Long val2) {
		return	val1 > val2;
	}
}
