package com.zoho.instrument;

/** The value that raised an issue, and whether it came from a sampled request. */
public class PayLoadValue {

	private final Long value;
	private boolean sampled;

	public PayLoadValue(Long value) {
		this(value, false);
	}

	public PayLoadValue(Long value, boolean sampled) {
		this.value = value;
		this.sampled = sampled;
	}

	public Long getValue() {
		return value;
	}

	public boolean isSampled() {
		return sampled;
	}

	public void setSampled(boolean sampled) {
		this.sampled = sampled;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
