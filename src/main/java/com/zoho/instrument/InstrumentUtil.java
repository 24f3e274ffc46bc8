package com.zoho.instrument;

import java.util.regex.Pattern;

public class InstrumentUtil {

	private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})(\\.\\d{1,3}){3}");

	/** True for a dotted IPv4 address or an IPv6 literal. */
	public static boolean checkIsIP(String host) {
		return host != null && (IPV4.matcher(host).matches() || host.indexOf(':') >= 0);
	}
}
