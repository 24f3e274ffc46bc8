package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of call types that CallConfParser fills from call-conf.xml: a call's class, code,
 * display name and XML tag lead to its CallConf, and a marshalled call's code back to its class.
 */
public class ObjectMapper {

	private static final Map<String, CallConf> codeVsConf = new ConcurrentHashMap<>();
	private static final Map<String, String> classVsCode = new ConcurrentHashMap<>();
	private static final Map<String, String> nameVsCode = new ConcurrentHashMap<>();
	private static final Map<String, CallConf> xmlTagVsConf = new ConcurrentHashMap<>();
	private static final Map<Short, Short> connectionIdVsCallId = new ConcurrentHashMap<>();

	static void register(CallConf conf) {
		codeVsConf.put(conf.getCallCode(), conf);
		classVsCode.put(conf.getClassName(), conf.getCallCode());
		nameVsCode.put(conf.getDisplayName(), conf.getCallCode());
		xmlTagVsConf.put(conf.getXmlTag(), conf);
	}

	/** A connection call type counted, in the URL metrics, under the call type it serves. */
	static void registerConnectionCall(short connectionCallId, short callId) {
		connectionIdVsCallId.put(connectionCallId, callId);
	}

	/** The call code of the class; null for a class no call type names. */
	public static String getCodeForClass(Class<?> cls) {
		return classVsCode.get(cls.getName());
	}

	public static String getCodeForName(String displayName) {
		return displayName == null ? null : nameVsCode.get(displayName);
	}

	public static CallConf getCallConfByCallCode(String code) {
		return code == null ? null : codeVsConf.get(code);
	}

	public static CallConf getCallConfByXmlTag(String xmlTag) {
		return xmlTagVsConf.get(xmlTag);
	}

	public static int getTotalNoCallTypes() {
		return codeVsConf.size();
	}

	public static Short getCallIdForConnectionCallId(Short connectionCallId) {
		return connectionCallId == null ? null : connectionIdVsCallId.get(connectionCallId);
	}

	/** An empty call of the class its marshalled code names; the caller loads its values. */
	public static Call createCall(Map callMap) throws Exception {
		CallConf conf = getCallConfByCallCode((String) callMap.get(Call.CallMarshallerUtil.CALL_TYPE));
		if (conf == null) {
			throw new IllegalArgumentException("Unknown call type: " + callMap.get(Call.CallMarshallerUtil.CALL_TYPE));
		}
		return (Call) Class.forName(conf.getClassName()).getDeclaredConstructor().newInstance();
	}

	/** An empty connection info for a marshalled one; the caller loads its values. */
	public static ConnectionInfo createConnectionInfo(Map connectionInfoMap) {
		return new ConnectionInfo();
	}
}
