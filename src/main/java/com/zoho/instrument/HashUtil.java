package com.zoho.instrument;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HashUtil {

	/** A 64-bit FNV-1a hash of the URL without its query string. */
	public static long getURLHash(String url) {
		String path = url.split("[?]", 2)[0];
		long hash = 0xcbf29ce484222325L;
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			hash ^= (b & 0xff);
			hash *= 0x100000001b3L;
		}
		return hash;
	}

	static String encode(String value) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
