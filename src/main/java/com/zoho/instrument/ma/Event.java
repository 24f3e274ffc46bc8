package com.zoho.instrument.ma;

import java.util.Date;
import java.util.Map;

/**
 * <p>
 * An Event that to be collected. 
 * </p> 
 * <p>
 * Define details about name, display name, path, scope, time, and additional
 * properties of the event.
 * When a custom time is not set, the current time will be taken as the Event
 * Time
 */
public class Event {

	TrackerData td;

	/**
	 * Wraps the given tracker data as is. No time is stamped here, unlike the no-argument
	 * constructor.
	 */
	public Event (TrackerData td){
		this.td = td ;
	}

	/**
	 * Stamps the same current time, in milliseconds, as both the event time and the actual time.
	 */
	public Event()
	{
		td = new TrackerData();
		Long currentTime =  System.currentTimeMillis();
		setActualTime(currentTime);
		setTime(currentTime);
	}
	/**
	 * The group identifier of the event
	 */
	public void setGroupID(long groupid) {
		td.setOrgID(groupid);
	}

	public Long getGroupID() {
		return td.getOrgID();
	}
	/**
	 * The identifier of the user of the event
	 */
	public void setUserID(long userid) {
		td.setZuid(userid);
	}

	public Long getUserID() {
		return td.getZuid();
	}
	/**
	 * Name of the event.
	 */
	public void setName(String name) {
		td.setFeatureName(name);
	}

	public String getName() {
		return td.getFeatureName();
	}

	public String getDisplayName() {
		return td.getDisplayName();
	}

	public void setDisplayName(String displayName) {
		td.setDisplayName(displayName);
	}

	/**
	 * Path of the event.
	 */
	public void setPath(String path) {
		td.setPath(path);
	}

	public String getPath() {
		return td.getFeatureURL();
	}

	public void setTime(long time) {
		td.setTime(time);
	}

	public void setCustomTime(long time)
	{
		td.setCustomTime(time);
	}

	public Long getTime() {
		return td.getTime();
	}

	public void setActualTime(long time) {
		td.setActualTime(time);
	}

	public long getActualTime() {
		return td.getActualTime();
	}

	public String getDate()
	{
		return td.getDate();
	}

	public String getPaymentPlan() {
		return td.getPaymentPlan();
	}

	public void setPaymentPlan(String payplan) {
		td.setPaymentPlan(payplan);
	}

	public void hit()
	{
		// EventStore calls this once for each send, so equal events add to one count instead of
		// being queued twice.
		td.hit();
	}

	public int getCount()
	{
		return td.getCount();
	}

	Scope getScope() {
		return td.getScope();
	}

	/**
	 * Package-private. MICSEventManager.sendEvent sets the scope, replacing any earlier value.
	 */
	void setScope(Scope scope) {
		td.setScope(scope);
	}
	/**
	 * Additional property of the event, String type
	 */
	public void setProperty(String key, String value) {
		td.addParam(key, DataType.STRING, value);
	}
	/**
	 * Additional property of the event, Long type
	 */
	public void setProperty(String key, Long value) {
		td.addParam(key, DataType.NUMBER, value);
	}
	/**
	 * Additional property of the event, Integer type
	 */
	public void setProperty(String key, Integer value) {
		// Integer and Long values are both stored as NUMBER, so the two cannot be told apart
		// later.
		td.addParam(key, DataType.NUMBER, value);
	}
	/**
	 * Additional property of the event, Double type
	 */
	public void setProperty(String key, Double value) {
		td.addParam(key, DataType.DECIMAL, value);
	}
	/**
	 * Additional property of the event, Boolean type
	 */
	public void setProperty(String key, Boolean value) {
		td.addParam(key, DataType.BOOLEAN, value);
	}
	/**
	 * Additional property of the event, Date type
	 */
	public void setProperty(String key, Date value) {
		td.addParam(key, DataType.DATETIME, value);
	}

	public Map<String, String> getProperties()
	{
		return td.getParams();
	}

	public Map<String, String> getPropertiesType()
	{
		return td.getParamType();
	}

	public String getProperty(String key)
	{
		// Returns null when no property has this key.
		return td.getParams().get(key);
	}

	TrackerData getTrackerData()
	{
		// EventStore uses this object itself as its map key and hit counter.
		return td;
	}

	@Override
	public String toString() {
		return "Event [name=" + td.getFeatureName() + ",displayName=" + td.getDisplayName() + ",path=" + td.getFeatureURL() + ",payplan=" + td.getPaymentPlan() + ",scope=" + td.getScope() + ",groupid=" + td.getOrgID() + ",userid=" + td.getZuid() +
				",time=" + td.getTime() + ",actualTime=" + td.getActualTime() +",count="+td.getCount()+ ",props=" + td.getParams() + "]";
	}

}
