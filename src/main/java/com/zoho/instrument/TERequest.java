/*
 * An immutable record of a long-running pool job that converts to and from a map keyed by the
 * Integer codes 1 to 5. asMap and getObject must use the same codes for a round trip to keep every
 * field.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/** A long running job of a thread pool: its queue, how long it has run, its CPU time and stack. */
public class TERequest {

	private static final Integer QUEUE = 1;
	private static final Integer URL = 2;
	private static final Integer DURATION = 3;
	private static final Integer CPU_TIME = 4;
	private static final Integer STACK_TRACE = 5;

	private final String queue;
	private final String url;
	private final long duration;
	private final long cpuTime;
	private final String stackTrace;

	public TERequest(String queue, String url, long duration, long cpuTime, String stackTrace) {
		this.queue = queue;
		this.url = url;
		this.duration = duration;
		this.cpuTime = cpuTime;
		this.stackTrace = stackTrace;
	}

	public Map<Object, Object> asMap() {
		Map<Object, Object> map = new HashMap<>();
		map.put(QUEUE, queue);
		map.put(URL, url);
		// duration and cpuTime are autoboxed to Long in the map.
		map.put(DURATION, duration);
		map.put(CPU_TIME, cpuTime);
		map.put(STACK_TRACE, stackTrace);
		return map;
	}

	public static TERequest getObject(Map map) {
		// Passes 0 as the fallback for duration and CPU time; a missing queue, URL or stack trace
		// stays null.
		return new TERequest((String) map.get(QUEUE), (String) map.get(URL), Call.getAsLong(map, DURATION, 0L),
				Call.getAsLong(map, CPU_TIME, 0L), (String) map.get(STACK_TRACE));
	}
}
