/*
 * Holds one hanged thread's id, name, URL, hang start and stack, and turns them into a map keyed
 * by small Integer codes; getObject reads those same keys back, so a map from asMap rebuilds an
 * equal set of values.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/** A hanged thread: its request's URL, since when it has not moved, and its stack. */
public class ThreadInfoVO {

	/**
	 * Integer keys 1 to 5 of the map form; asMap and getObject must use the same ones.
	 */
	private static final Integer THREAD_ID = 1;
	private static final Integer THREAD_NAME = 2;
	private static final Integer URL = 3;
	private static final Integer HANGED_SINCE = 4;
	private static final Integer STACK_TRACE = 5;

	private final long threadId;
	private final String threadName;
	private final String url;
	private final long hangedSince;
	private final String stackTrace;

	public ThreadInfoVO(long threadId, String threadName, String url, long hangedSince, String stackTrace) {
		this.threadId = threadId;
		this.threadName = threadName;
		this.url = url;
		this.hangedSince = hangedSince;
		this.stackTrace = stackTrace;
	}

	public Map<Object, Object> asMap() {
		Map<Object, Object> map = new HashMap<>();
		map.put(THREAD_ID, threadId);
		map.put(THREAD_NAME, threadName);
		map.put(URL, url);
		map.put(HANGED_SINCE, hangedSince);
		map.put(STACK_TRACE, stackTrace);
		return map;
	}

	public static ThreadInfoVO getObject(Map map) {
		// Call.getAsLong is given 0L for the id and the hang time; the strings are cast straight
		// from the map, so a missing one comes back null.
		return new ThreadInfoVO(Call.getAsLong(map, THREAD_ID, 0L), (String) map.get(THREAD_NAME), (String) map.get(URL),
				Call.getAsLong(map, HANGED_SINCE, 0L), (String) map.get(STACK_TRACE));
	}
}
