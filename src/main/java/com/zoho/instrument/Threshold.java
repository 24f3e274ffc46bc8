/*
 * Pairs a limit with a ParamConf whose summary index selects the value to test, and the limit
 * counts as exceeded only when that value is strictly greater.
 */
package com.zoho.instrument;

public class Threshold {

	private final long threshold;
	private final ParamConf paramConf;

	Threshold(long threshold, ParamConf paramConf) {
		this.threshold = threshold;
		this.paramConf = paramConf;
	}

	boolean isThresholdLevelExceeded(ArrayWrapper callStats) {
		return callStats.get(getParamConf().getIndexInSummary()) > threshold;
	}

	public ParamConf getParamConf() {
		return paramConf;
	}

	public long getThreshold() {
		return threshold;
	}
}
