package com.zoho.instrument;

/** The thresholds of one call type for one request type. */
public class CallThresholds {

	private final CallConf callConf;
	private final Threshold[] thresholds;

	public CallThresholds(CallConf callConf, Threshold[] thresholds) {
		this.callConf = callConf;
		this.thresholds = thresholds;
	}

	public CallConf getCallConf() {
		return callConf;
	}

	public Threshold[] getThresholds() {
		return thresholds;
	}
}
