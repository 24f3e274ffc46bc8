package com.zoho.instrument;

/** Adds time-series values, combined per minute by TSHandler and sent each minute. */
public class TimeSeries {

	public static void sum(ParamVO vo) {
		add(vo, ParamVO.Policy.SUM);
	}

	public static void max(ParamVO vo) {
		add(vo, ParamVO.Policy.MAX);
	}

	/** The value is a count out of vo.getCount(). */
	public static void percentage(ParamVO vo) {
		add(vo, ParamVO.Policy.PERCENTAGE);
	}

	private static void add(ParamVO vo, ParamVO.Policy policy) {
		vo.policy = policy;
		TSHandler.getInstance(MetricHolder.MetricHolderType.PACKETLOSS).addParamValue(vo);
	}
}
