/*
 * Keeps thresholds in concurrent maps whose inner maps go from a parameter or issue id to a value.
 * The URL-level maps are keyed by a url#callType string, the custom, default-trace and
 * call-summary maps by a ReqCallType, and the request-type defaults sit in an IssueThresholds
 * object. Loading calls the add methods, which create an inner map on first use and merge into it.
 * The getters then look at the URL level, then custom, then default. Trace thresholds follow the
 * same order through their own three maps, and call-summary issue thresholds stand alone.
 */
package com.zoho.instrument;

import com.zoho.instrument.Configuration.ConfVO;
import com.zoho.instrument.Configuration.ReqCallType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All thresholds: the defaults per request type, and those that replace them for a request and
 * call type (custom) or for one URL. The final threshold of a parameter is the URL's, else the
 * custom one, else the default.
 */
public class InstrumentThresholds {

	/**
	 * Holds the per-request-type ConfVO sets and CallThresholds arrays; the default add and get
	 * methods below only delegate to it.
	 */
	private final IssueThresholds defaultIssueThresholds = new IssueThresholds();
	private final Map<ReqCallType, Map<Integer, Long>> customThresholds = new ConcurrentHashMap<>();
	private final Map<ReqCallType, Map<Integer, Long>> customTraceThresholds = new ConcurrentHashMap<>();
	private final Map<ReqCallType, Map<Integer, Long>> defaultTraceThresholds = new ConcurrentHashMap<>();
	private final Map<ReqCallType, Map<Integer, Long>> callSummIssueThresholds = new ConcurrentHashMap<>();
	/**
	 * Keyed by url + "#" + callType, so "/login#3" and "/login#4" keep separate thresholds for the
	 * same URL.
	 */
	private final Map<String, Map<Integer, Long>> urlThresholds = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, Long>> urlTraceThresholds = new ConcurrentHashMap<>();

	IssueThresholds getDefaultIssueThresholdsObj() {
		return defaultIssueThresholds;
	}

	void addInDefaultConfigurationMap(int requestType, Set<ConfVO> reqSet) {
		defaultIssueThresholds.addInConfigurationMap(requestType, reqSet);
	}

	void addInDefaultCallThresholdsMap(int requestType, CallThresholds[] callThresholds) {
		defaultIssueThresholds.addCallThresholds(requestType, callThresholds);
	}

	CallThresholds[] getDefaultThresholdsByRequestType(int requestType) {
		return defaultIssueThresholds.reqTypeCallThresholds(requestType);
	}

	CallThresholds getDefaultCallThresholds(int requestType, CallConf callConf) {
		CallThresholds[] thresholds = getDefaultThresholdsByRequestType(requestType);
		// Returns null when the request type has no array, when no conf is given, or when the
		// conf's slot lies past the end of the array.
		if (thresholds == null || callConf == null || callConf.getIndexInCallThresholdsArray() >= thresholds.length) {
			return null;
		}
		return thresholds[callConf.getIndexInCallThresholdsArray()];
	}

	void addInDefaultTraceThresholds(ReqCallType reqCallType, Map<Integer, Long> thresholds) {
		defaultTraceThresholds.computeIfAbsent(reqCallType, k -> new ConcurrentHashMap<>()).putAll(thresholds);
	}

	void addToCustomThresholds(ReqCallType reqCallType, Map<Integer, Long> thresholds) {
		customThresholds.computeIfAbsent(reqCallType, k -> new ConcurrentHashMap<>()).putAll(thresholds);
	}

	void addToCustomTraceThresholds(ReqCallType reqCallType, Map<Integer, Long> thresholds) {
		customTraceThresholds.computeIfAbsent(reqCallType, k -> new ConcurrentHashMap<>()).putAll(thresholds);
	}

	void addToURLThresholds(String url, short callType, Map<Integer, Long> thresholds) {
		// A null URL is dropped here, so a lookup with a null url builds the key
		// "null#<callType>", finds nothing and falls through to the custom level.
		if (url != null) {
			urlThresholds.computeIfAbsent(url + "#" + callType, k -> new ConcurrentHashMap<>()).putAll(thresholds);
		}
	}

	void addToURLTraceThresholds(String url, short callType, Map<Integer, Long> thresholds) {
		if (url != null) {
			urlTraceThresholds.computeIfAbsent(url + "#" + callType, k -> new ConcurrentHashMap<>()).putAll(thresholds);
		}
	}

	void addInCallSummIssueThresholds(int reqType, short callType, Map<Integer, Long> thresholds) {
		callSummIssueThresholds.computeIfAbsent(new ReqCallType(reqType, callType), k -> new ConcurrentHashMap<>()).putAll(thresholds);
	}

	void addCustomThresholdForCustomReqType(ReqCallType reqCallType, Integer paramID, Long threshold) {
		customThresholds.computeIfAbsent(reqCallType, k -> new ConcurrentHashMap<>()).put(paramID, threshold);
	}

	/** A threshold sent at hand-shake: for the URL when one is given, else for the request and call type. */
	void overrideCustomThresholds(ReqCallType reqCallType, String url, Integer issueID, Long threshold) {
		// With a URL, only the one issue id is put into the URL map, beside any thresholds already
		// there for that URL and call type.
		if (url != null) {
			urlThresholds.computeIfAbsent(url + "#" + reqCallType.callType, k -> new ConcurrentHashMap<>()).put(issueID, threshold);
		} else {
			addCustomThresholdForCustomReqType(reqCallType, issueID, threshold);
		}
	}

	Long getFinalThreshold(int reqType, short callType, String url, Integer paramID, long defaultThreshold) {
		// For example, with no URL entry for param 5, a custom entry of 200 and a default of 500,
		// the custom check below finds 200 and returns it; with neither entry, 500 is returned.
		Long value = find(urlThresholds.get(url + "#" + callType), paramID);
		if (value == null) {
			value = find(customThresholds.get(new ReqCallType(reqType, callType)), paramID);
		}
		return value == null ? defaultThreshold : value;
	}

	Long getFinalTraceThreshold(int reqType, short callType, String url, Integer paramID) {
		Long value = find(urlTraceThresholds.get(url + "#" + callType), paramID);
		if (value == null) {
			value = find(customTraceThresholds.get(new ReqCallType(reqType, callType)), paramID);
		}
		// Unlike getFinalThreshold, the last fallback is the default-trace map rather than a
		// caller's value, so the result is null when no level has the id.
		return value == null ? find(defaultTraceThresholds.get(new ReqCallType(reqType, callType)), paramID) : value;
	}

	Long getCallSummIssueThreshold(Integer reqType, Short callType, Integer paramID, Long defaultThreshold) {
		// The call-summary map is the only level; a miss returns the caller's default unchanged.
		Long value = find(callSummIssueThresholds.get(new ReqCallType(reqType, callType)), paramID);
		return value == null ? defaultThreshold : value;
	}

	/**
	 * A null map means nothing is configured at that level for this key.
	 */
	private static Long find(Map<Integer, Long> map, Integer paramID) {
		return map == null ? null : map.get(paramID);
	}
}
