/*
 * Bundles a call's map, its request's details and the value per issue. The processPayLoad flag is
 * the only field that can change after construction.
 */
package com.zoho.instrument;

import java.util.Map;

/** A call that raised issues, sent on its own with the details of its request. */
public class CallPayLoad {

	private final Map callMap;
	private final Map<Object, Object> requestDetails;
	private final Map<Issue, PayLoadValue> issueVsValue;
	private boolean processPayLoad;

	/**
	 * Each map reference is stored as given, without copying.
	 */
	public CallPayLoad(Map callMap, Map<Object, Object> requestDetails, Map<Issue, PayLoadValue> issueVsValue) {
		this.callMap = callMap;
		this.requestDetails = requestDetails;
		this.issueVsValue = issueVsValue;
	}

	public Map getCallMap() {
		return callMap;
	}

	public Map<Object, Object> getRequestDetails() {
		return requestDetails;
	}

	public Map<Issue, PayLoadValue> getIssueVsValue() {
		return issueVsValue;
	}

	public boolean isProcessPayLoad() {
		return processPayLoad;
	}

	public void setProcessPayLoad(boolean processPayLoad) {
		this.processPayLoad = processPayLoad;
	}
}
