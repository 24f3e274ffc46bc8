/*
 * Two concurrent maps keyed by request type; each add method replaces that type's entry whole.
 * getThresholdsByRequestType, unlike reqTypeCallThresholds, never returns null: for an unknown
 * type it gives an empty array sized to the number of registered call types.
 */
package com.zoho.instrument;

import com.zoho.instrument.Configuration.ConfVO;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The request-level thresholds (ConfVO sets) and the call thresholds, per request type.
 */
public class IssueThresholds {

	private final Map<Integer, Set<ConfVO>> reqTypeVsConf = new ConcurrentHashMap<>();
	private final Map<Integer, CallThresholds[]> reqTypeVsCallThresholds = new ConcurrentHashMap<>();

	void addInConfigurationMap(int requestType, Set<ConfVO> reqSet) {
		reqTypeVsConf.put(requestType, reqSet);
	}

	Set<ConfVO> getConfigurationForRequest(int requestType) {
		return reqTypeVsConf.get(requestType);
	}

	/**
	 * This is a live view of the map's keys, so request types added later show through it.
	 */
	public Set<Integer> fetchRequestTypesConfigured() {
		return reqTypeVsConf.keySet();
	}

	void addCallThresholds(int requestType, CallThresholds[] callThresholds) {
		reqTypeVsCallThresholds.put(requestType, callThresholds);
	}

	CallThresholds[] reqTypeCallThresholds(int requestType) {
		return reqTypeVsCallThresholds.get(requestType);
	}

	public CallThresholds[] getThresholdsByRequestType(int requestType) {
		CallThresholds[] thresholds = reqTypeVsCallThresholds.get(requestType);
		return thresholds == null ? new CallThresholds[ObjectMapper.getTotalNoCallTypes()] : thresholds;
	}
}
