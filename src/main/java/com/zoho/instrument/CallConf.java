/*
 * Holds one call type's fixed settings and its parameters. The parameters are indexed two ways, so
 * a parameter can be found by name or by numeric id. CallConfParser builds each instance and adds
 * its parameters before registering it with ObjectMapper.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call type from call-conf.xml: its code, id, XML tag, class, whether it is a connection call,
 * and its parameters. indexInCallThresholdsArray is its slot in a request type's thresholds.
 */
public class CallConf {

	private final String callCode;
	private final short callId;
	private final String xmlTag;
	private final String displayName;
	private final String className;
	private final boolean connectionCall;
	private final int indexInCallThresholdsArray;
	/**
	 * This map keeps insertion order. Two params sharing a name count once here, while both stay
	 * in idVsParam under their own ids.
	 */
	private final Map<String, ParamConf> nameVsParam = new LinkedHashMap<>();
	private final Map<Integer, ParamConf> idVsParam = new HashMap<>();

	public CallConf(String callCode, short callId, String xmlTag, String displayName, String className, boolean connectionCall, int indexInCallThresholdsArray) {
		this.callCode = callCode;
		this.callId = callId;
		this.xmlTag = xmlTag;
		this.displayName = displayName;
		this.className = className;
		this.connectionCall = connectionCall;
		this.indexInCallThresholdsArray = indexInCallThresholdsArray;
	}

	/**
	 * Package-private, so only this package fills the maps. A param whose name or id is already
	 * present replaces the earlier entry in that map.
	 */
	void addParamConf(ParamConf paramConf) {
		nameVsParam.put(paramConf.getName(), paramConf);
		idVsParam.put(paramConf.getParamId(), paramConf);
	}

	public ParamConf getParamConf(String name) {
		return nameVsParam.get(name);
	}

	public ParamConf getParamConf(int paramId) {
		return idVsParam.get(paramId);
	}

	/**
	 * CallSummary sizes each ArrayWrapper row for this call type from this count.
	 */
	public int getNoOfParams() {
		return nameVsParam.size();
	}

	public String getCallCode() {
		return callCode;
	}

	public short getCallId() {
		return callId;
	}

	public String getXmlTag() {
		return xmlTag;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getClassName() {
		return className;
	}

	public boolean isConnectionCall() {
		return connectionCall;
	}

	public int getIndexInCallThresholdsArray() {
		return indexInCallThresholdsArray;
	}

	@Override
	public String toString() {
		// A call type with code "DB" and id 3 prints as "DB(3)".
		return callCode + "(" + callId + ")";
	}
}
