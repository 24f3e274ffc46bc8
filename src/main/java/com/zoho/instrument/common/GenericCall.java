/*
 * Free-form call whose attributes live in one map filled by integer key. Key 1 supplies a subtype
 * appended to the call type, and key 2 gives the destination. asMap merges that map into the base
 * map and then restores the base call type.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class GenericCall extends Call {

	private Map<Object, Object> genericMap = new HashMap<Object, Object>();
	private static Logger logger = Logger.getLogger(GenericCall.class.getName());
	private final static Integer DESTINATION = 2;
	private final static Integer CALL_TYPE = 1;

	public GenericCall() {
		setCallType(ObjectMapper.getCodeForClass(GenericCall.class));
	}

	public void set(int key, Object value) {
		genericMap.put(key, value);
	}

	@Override
	public String getCallType() {
		// With no subtype set, the suffix becomes "-null".
		return super.getCallType() + "-" + (String) genericMap.get(CALL_TYPE);
	}

	@Override
	protected String getDestination() {
		return (String) genericMap.get(DESTINATION);
	}

	@Override
	public Map<Object, Object> asMap() {
		Map map = super.asMap();
		map.putAll(genericMap);
		// Written after putAll so that an entry from genericMap cannot replace the base call type.
		map.put(CallMarshallerUtil.CALL_TYPE, super.getCallType());
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap() {
		Map map = super.payLoadAsMap();
		map.put(DESTINATION, getDestination());
		return map;
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		// Keeps the caller's map itself, base entries included, so later set calls write into it.
		this.genericMap = map;
	}
}
