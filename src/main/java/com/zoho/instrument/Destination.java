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
		return o instanceof Destination && Objects.equals(ip, ((Destination) o).ip) && Objects.equals(callType, ((Destination) o).callType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ip, callType);
	}

	@Override
	public String toString() {
		return callType + "@" + ip;
	}
}
