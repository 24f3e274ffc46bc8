/*
 * Times the acquisition of a connection to a destination. start records an absolute start time
 * and, inside a request, the offset from the request's start. complete then passes a threshold to
 * checkAndInstrument: 2000 by default, or CONNECTION_CALL_DURATION when that is configured. The
 * destination is marshalled under key 1.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.util.Map;

public class CommonConnectionCall extends Call {

	String destination;

	@Override
	public void start() {
		// Replaces the base start. startTime is inherited, and outside a request only the absolute
		// time is kept.
		Request req = InstrumentManager.getCurrentRequest();
		startTime = System.currentTimeMillis();
		if (req != null) {
			setStartTime(startTime - req.getStartTime());
		}
	}

	@Override
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	@Override
	public Map<Object, Object> asMap() {
		Map map = super.asMap();
		map.put(CommonConnectionCallMarshallerUtil.DESTINATION, getDestination());
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap() {
		Map map = super.payLoadAsMap();
		map.put(CommonConnectionCallMarshallerUtil.DESTINATION, getDestination());
		return map;
	}

	@Override
	public void complete() {
		super.complete();
		int thresholdDuration = 2000;
		if (Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) != null) {
			thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION);
		}
		checkAndInstrument(thresholdDuration);
	}

	static class CommonConnectionCallMarshallerUtil {
		private final static Integer DESTINATION = 1;
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		// A non-String value is stored in its toString form; an absent value gives null.
		setDestination(
				map.get(CommonConnectionCallMarshallerUtil.DESTINATION) == null ? null : map.get(CommonConnectionCallMarshallerUtil.DESTINATION).toString());
	}
}
