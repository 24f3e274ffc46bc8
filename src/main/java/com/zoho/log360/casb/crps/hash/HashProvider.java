package com.zoho.log360.casb.crps.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A message digest by algorithm name. The providers are shared singletons used from several
 * event-loop threads, so each thread keeps its own digest.
 */
public abstract class HashProvider {

	private final ThreadLocal<MessageDigest> digest;

	protected HashProvider(String algorithm) {
		this.digest = ThreadLocal.withInitial(() -> {
			try {
				return MessageDigest.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	public abstract String getAlgorithm();

	public void update(byte[] bytes) {
		digest.get().update(bytes);
	}

	/** The lower-case hex of what was updated since the last reset; the digest starts over. */
	public String complete() {
		return HexFormat.of().formatHex(digest.get().digest());
	}

	public void reset() {
		digest.get().reset();
	}
}
