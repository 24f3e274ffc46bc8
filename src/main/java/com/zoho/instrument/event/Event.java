/*
 * Describes one event and how it travels: createEvent builds an instance from the caller's values
 * and hands it to EventHandler.add, returning that call's result, while asMap and getObject
 * convert it to and from a map keyed by EventHandler's Integer constants. Identity rests on event
 * name and part alone, so two events with the same pair are equal whatever their comment, value or
 * time. The construction time is the event's time unless setTime or getObject replaces it.
 */
package com.zoho.instrument.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An event raised in this server (e.g. hanged threads, long running jobs): one per name and part,
 * written by EventHandler when raised and when cleared.
 */
public class Event {

	/**
	 * eventName and part are final and are all that equals and hashCode use, so the hash cannot
	 * change while the event is held in a hash-based collection.
	 */
	private final String eventName;
	private final String part;
	private String comment;
	private String ip;
	private Long time;
	private Long lastUpdatedTime;
	/**
	 * Sent under EVENT_STATUS; it is 0 unless set or loaded.
	 */
	private int clearType;
	private Long clearTime;
	private Long eventVal;
	private Long threshold;
	private int scope;
	/**
	 * A non-null, non-empty log is what makes isMemMapNeeded return true.
	 */
	private ArrayList<ArrayList<String>> eventLog;
	private String eventLogHeader;

	public Event(String eventName, String part) {
		this.eventName = eventName;
		this.part = part;
		this.time = System.currentTimeMillis();
	}

	/**
	 * Raises the event unless it repeats within its repeat frequency. The event log's first row
	 * holds the column headings; an event with a log also asks for the requests in flight to be
	 * written down.
	 */
	public static boolean createEvent(String eventName, String comment, String part, String ip,
			ArrayList<ArrayList<String>> eventLog, String eventLogHeader, Long eventVal) {
		Event event = new Event(eventName, part);
		event.comment = comment;
		event.ip = ip;
		event.eventLog = eventLog;
		event.eventLogHeader = eventLogHeader;
		event.eventVal = eventVal;
		// Whether the event is raised is decided by EventHandler.add alone; its true or false
		// result is passed back unchanged.
		return EventHandler.add(event);
	}

	/** The event as sent: name, part, comment, ip, time, clear type and time, value, threshold, scope. */
	public Map<Integer, Object> asMap() {
		// lastUpdatedTime, eventLog and eventLogHeader are not put in the map, so getObject cannot
		// restore them.
		Map<Integer, Object> map = new HashMap<>();
		map.put(EventHandler.EVENT_NAME, eventName);
		map.put(EventHandler.PART, part);
		map.put(EventHandler.COMMENT, comment);
		map.put(EventHandler.SET_IP, ip);
		map.put(EventHandler.TIME, time);
		map.put(EventHandler.EVENT_STATUS, clearType);
		map.put(EventHandler.CLEAR_EVENT_TIME_AFTER_RESTART, clearTime);
		map.put(EventHandler.EVENT_VALUE, eventVal);
		map.put(EventHandler.EVENT_THRESHOLD, threshold);
		map.put(EventHandler.IS_SERVICE_EVENT, scope);
		return map;
	}

	public static Event getObject(Map<Integer, Object> map) {
		Event event = new Event((String) map.get(EventHandler.EVENT_NAME), (String) map.get(EventHandler.PART));
		event.comment = (String) map.get(EventHandler.COMMENT);
		event.ip = (String) map.get(EventHandler.SET_IP);
		// The stored time replaces the construction time, and becomes null when the map has none.
		event.time = toLong(map.get(EventHandler.TIME));
		// The int fields default to 0 when absent, and any Number subtype is accepted, e.g. a Long
		// 1 becomes the int 1.
		event.clearType = map.get(EventHandler.EVENT_STATUS) == null ? 0 : ((Number) map.get(EventHandler.EVENT_STATUS)).intValue();
		event.clearTime = toLong(map.get(EventHandler.CLEAR_EVENT_TIME_AFTER_RESTART));
		event.eventVal = toLong(map.get(EventHandler.EVENT_VALUE));
		event.threshold = toLong(map.get(EventHandler.EVENT_THRESHOLD));
		event.scope = map.get(EventHandler.IS_SERVICE_EVENT) == null ? 0 : ((Number) map.get(EventHandler.IS_SERVICE_EVENT)).intValue();
		return event;
	}

	/**
	 * Turns any Number into a Long and keeps null as null; a value that is not a Number throws
	 * ClassCastException.
	 */
	private static Long toLong(Object value) {
		return value == null ? null : ((Number) value).longValue();
	}

	public boolean isMemMapNeeded() {
		return eventLog != null && !eventLog.isEmpty();
	}

	public String getEventName() {
		return eventName;
	}

	public String getPart() {
		return part;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getIp() {
		return ip;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public Long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(Long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public int getClearType() {
		return clearType;
	}

	public void setClearType(int clearType) {
		this.clearType = clearType;
	}

	public Long getClearTime() {
		return clearTime;
	}

	public void setClearTime(Long clearTime) {
		this.clearTime = clearTime;
	}

	public Long getEventVal() {
		return eventVal;
	}

	public Long getThreshold() {
		return threshold;
	}

	public int getScope() {
		return scope;
	}

	public ArrayList<ArrayList<String>> getEventLog() {
		return eventLog;
	}

	public void setEventLog(ArrayList<ArrayList<String>> eventLog) {
		this.eventLog = eventLog;
	}

	public String getEventLogHeader() {
		return eventLogHeader;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Event && Objects.equals(eventName, ((Event) o).eventName) && Objects.equals(part, ((Event) o).part);
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventName, part);
	}
}
