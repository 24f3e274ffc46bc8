package com.zoho.instrument;

import java.util.Map;

/** A threshold sent at hand-shake: for a request type, call type and issue, optionally one URL. */
public class CustomThresholdConf {

	private static final Integer REQ_TYPE = 1;
	private static final Integer CALL_TYPE = 2;
	private static final Integer URL = 3;
	private static final Integer ISSUE_ID = 4;
	private static final Integer THRESHOLD = 5;

	int reqType;
	short callType;
	String url;
	Integer issueID;
	Long threshold;

	public CustomThresholdConf loadValues(Map map) {
		reqType = Call.getAsInt(map, REQ_TYPE, 0);
		callType = (short) Call.getAsInt(map, CALL_TYPE, 0);
		url = (String) map.get(URL);
		issueID = Call.getAsInt(map, ISSUE_ID, 0);
		threshold = Call.getAsLong(map, THRESHOLD, 0L);
		return this;
	}
}
