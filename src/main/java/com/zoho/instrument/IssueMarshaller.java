/*
 * Turns an issue and its payload value into a map keyed by small Integer codes, and reads such
 * maps back. asMap and the getters share these codes, so changing one code stops older maps from
 * reading back.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/** An issue with its value, as a marshalled map. */
public class IssueMarshaller {

	private static final Integer CALL_TYPE = 1;
	private static final Integer ISSUE_ID = 2;
	private static final Integer VALUE = 3;
	private static final Integer SAMPLED = 4;

	public static Map<Object, Object> asMap(short callType, short issueId, PayLoadValue value) {
		Map<Object, Object> map = new HashMap<>();
		map.put(CALL_TYPE, (int) callType);
		map.put(ISSUE_ID, (int) issueId);
		// A null payload writes a null value and SAMPLED false.
		map.put(VALUE, value == null ? null : value.getValue());
		map.put(SAMPLED, value != null && value.isSampled());
		return map;
	}

	public static Issue getIssue(Map map) {
		return new Issue((short) Call.getAsInt(map, CALL_TYPE, 0), (short) Call.getAsInt(map, ISSUE_ID, 0));
	}

	public static Long getValue(Map map) {
		Object value = map.get(VALUE);
		// Any Number is accepted, so an Integer or a Long from unpacking both come back as a Long.
		return value == null ? null : ((Number) value).longValue();
	}

	public static PayLoadValue getPayLoadValue(Map map) {
		return new PayLoadValue(getValue(map), Call.getAsBoolean(map, SAMPLED, false));
	}
}
