package com.zoho.instrument;

/** Keys of the hand-shake data (transport.HandShake.DataVO). */
public class DataFormatter {

	public static class DataFormatterUtil {
		public static final Integer THRESHOLDS = 1;
		public static final Integer DNS_DOMAINS = 2;
	}
}
