/*
 * Keys per-request destination stats by remote ip and call type. Its value equality lets
 * CallSummary's map merge calls to the same ip and type.
 */
package com.zoho.instrument;

import java.util.Objects;

/** Where a call of one call type went. */
public class Destination {

	private final String ip;
	private final Short callType;

	public Destination(String ip, Short callType) {
		this.ip = ip;
		this.callType = callType;
	}

	public String getIp() {
		return ip;
	}

	public Short getCallType() {
		return callType;
	}

	@Override
	public boolean equals(Object o) {
		// Either field may be null; Objects.equals treats two nulls as equal.
		return o instanceof Destination && Objects.equals(ip, ((Destination) o).ip) && Objects.equals(callType, ((Destination) o).callType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ip, callType);
	}

	/** "callType@ip", as marshalled. */
	@Override
	public String toString() {
		return callType + "@" + ip;
	}

	/** Reads back toString's form. */
	static Destination parse(String text) {
		int at = text.indexOf('@');
		String type = text.substring(0, at);
		String ip = text.substring(at + 1);
		return new Destination("null".equals(ip) ? null : ip, "null".equals(type) ? null : Short.valueOf(type));
	}
}
