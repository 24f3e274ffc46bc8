/*
 * Generic remote call record with a list of destination hosts, an operation code taken from
 * OperationType ordinals, and an optional key. Destinations are joined into one string for
 * reporting. asMap, payLoadAsMap and loadValues carry these fields under integer keys 1 to 5
 * alongside the base Call's entries. The deprecated byte-count accessors delegate to Call's rx and
 * tx.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;

import java.util.HashMap;
import java.util.Map;

public class CommonCall extends Call {

	String[] destination;
	int bytesIn = 0;
	int bytesOut = 0;
	int operation;
	String key = null;

	public enum OperationType {
		NONE, READ, WRITE, UPDATE, DELETE, COMMIT, FETCH, APPEND, CREATE, COPY
	}

	/**
	 * Builds a new ordinal-to-name map on each call so stored operation codes can be shown by
	 * name; for example, 2 maps to "WRITE".
	 */
	public static Map<Long, String> getOperationMap() {
		Map<Long, String> map = new HashMap<Long, String>();
		for (OperationType opType : OperationType.values()) {
			map.put(new Long(opType.ordinal()), opType.toString());
		}
		return map;
	}

	public void setDestination(String[] destination) {
		this.destination = destination;
	}

	@Deprecated
	public void setBytesIn(int bytesIn) {
		setRx(bytesIn);
	}

	@Deprecated
	public void setBytesOut(int bytesOut) {
		setTx(bytesOut);
	}

	@Deprecated
	public int getBytesIn() {
		return (int) getRx();
	}

	@Deprecated
	public int getBytesOut() {
		return (int) getTx();
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public Integer getOperation() {
		return operation;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}

	/**
	 * Joins the entries with commas, then turns the final comma into a space, so {"a","b"} gives
	 * "a,b " with a trailing space. A null or empty array gives null.
	 */
	@Override
	public String getDestination() {
		if (destination == null || destination.length == 0) {
			return null;
		}

		StringBuilder dest = new StringBuilder();
		for (String des : destination) {
			dest.append(des).append(",");
		}
		// to replace last "," with " "
		dest.setCharAt(dest.length() - 1, ' ');
		return dest.toString();
	}

	@Override
	public void complete() {
		super.complete();
	}

	@Override
	public Map<Object, Object> asMap() {
		Map map = super.asMap();
		map.put(CommonCallMarshallerUtil.DESTINATION, getDestination());
		map.put(CommonCallMarshallerUtil.OPERATION, getOperation());
		map.put(CommonCallMarshallerUtil.KEY, getKey());
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap() {
		Map map = super.payLoadAsMap();
		map.put(CommonCallMarshallerUtil.DESTINATION, getDestination());
		map.put(CommonCallMarshallerUtil.OPERATION, getOperation());
		return map;
	}

	static class CommonCallMarshallerUtil {
		final static Integer DESTINATION = 1;
		final static Integer OPERATION = 2;
		final static Integer BYTESIN = 3;
		final static Integer BYTESOUT = 4;
		final static Integer KEY = 5;
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		// The joined destination string comes back as a single-element array, not as the original
		// list.
		setDestination(
				map.get(CommonCallMarshallerUtil.DESTINATION) == null ? null : new String[] { map.get(CommonCallMarshallerUtil.DESTINATION).toString() });
		// The operation defaults to 0, which is NONE, when absent.
		setOperation(getAsInt(map, CommonCallMarshallerUtil.OPERATION, 0));
		setKey((String) map.get(CommonCallMarshallerUtil.KEY));
	}

}
