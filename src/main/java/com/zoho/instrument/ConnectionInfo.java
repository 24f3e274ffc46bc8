/*
 * Carries a taken connection's id, call number, call type and destination. asMap turns them into a
 * map under small Integer keys, and loadValues reads such a map back into the fields.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/** A connection a request took and has not returned yet. */
public class ConnectionInfo {

	/**
	 * Keys 1 to 4 are shared by asMap and loadValues, so changing one breaks reading maps written
	 * with the old key.
	 */
	private static final Integer CONNECTION_ID = 1;
	private static final Integer CALL_NO = 2;
	private static final Integer CALL_TYPE = 3;
	private static final Integer DESTINATION = 4;

	private int connectionId;
	private int callNo;
	private int callType;
	private String destination;

	/**
	 * Builds an empty instance that loadValues then fills.
	 */
	public ConnectionInfo() {
	}

	public ConnectionInfo(int connectionId, int callNo, int callType, String destination) {
		this.connectionId = connectionId;
		this.callNo = callNo;
		this.callType = callType;
		this.destination = destination;
	}

	public int getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}

	public void setCallNo(int callNo) {
		this.callNo = callNo;
	}

	public Map<Object, Object> asMap() {
		Map<Object, Object> map = new HashMap<>();
		map.put(CONNECTION_ID, connectionId);
		map.put(CALL_NO, callNo);
		map.put(CALL_TYPE, callType);
		map.put(DESTINATION, destination);
		return map;
	}

	/**
	 * Passes 0 as the default for each numeric key to Call.getAsInt. destination becomes null when
	 * its key is absent.
	 */
	public void loadValues(Map map) {
		connectionId = Call.getAsInt(map, CONNECTION_ID, 0);
		callNo = Call.getAsInt(map, CALL_NO, 0);
		callType = Call.getAsInt(map, CALL_TYPE, 0);
		destination = (String) map.get(DESTINATION);
	}
}
