/*
 * A mutable holder filled through setters: the Request, its details map, or both may be set, and
 * issueVsValue maps each Issue to the value that raised it.
 */
package com.zoho.instrument;

import java.util.Map;

/** A request with its issues: the Request itself, or only its details map. */
public class RequestPayLoad {

	private Request request;
	private Map reqMap;
	private Map<Issue, PayLoadValue> issueVsValue;
	private boolean sampled;

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public Map getReqMap() {
		return reqMap;
	}

	public void setReqMap(Map reqMap) {
		this.reqMap = reqMap;
	}

	public Map<Issue, PayLoadValue> getIssueVsValue() {
		return issueVsValue;
	}

	public void setIssueDetails(Map<Issue, PayLoadValue> issueVsValue) {
		this.issueVsValue = issueVsValue;
	}

	public boolean isSampled() {
		return sampled;
	}

	/**
	 * The Boolean is unboxed, so a null argument throws NullPointerException.
	 */
	public void setisSampled(Boolean sampled) {
		this.sampled = sampled;
	}
}
