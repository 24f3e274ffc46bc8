/*
 * Holds one feature-usage record: who used which feature and path, when (rounded to the minute),
 * client details, extra key/value parameters and a hit counter. equals and hashCode use the
 * identifying fields and the minute-rounded time, so a caller keyed on them can merge equal
 * records and count them. asMap flattens a record into an Integer-keyed map using the
 * TrackerDataMarsherUtil codes, and loadValues reads such a map back. Both methods switch between
 * a scoped layout and an unscoped layout depending on whether scope is set, and addParam keeps
 * uniqueID in step with params.
 */
package com.zoho.instrument.ma;

import com.zoho.instrument.CompressVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class TrackerData implements CompressVO {
	private static Logger logger = Logger.getLogger(TrackerData.class.getName());

	private long zuid;
	private long sasID;
	private long orgID;

	private String paymentPlan="unknown";
	private String clientIP="unknown";
	private String featureName = "unknown";
	private String path = "unknown";
	private String browser = "unknown";
	private String os="unknown";
	private String device="unknown";
	private String browser_version="unknown";
	private String noOfUsers="unknown";
	private String emailAddress="unknown";
	private String addOn="unknown";
	private String region="unknown";
	private String userType="unknown";

	/**
	 * Grows by "key:value " on each addParam call, in call order. For example, adding a=1 then b=2
	 * gives "a:1 b:2 ", while the reverse order gives "b:2 a:1 ", and equals treats those two
	 * records as different.
	 */
	private String uniqueID = ""; // used as a grouping key for tracking multiple parameters.

	/**
	 * time is the minute-rounded timestamp used by equals, hashCode and getDate; actualTime keeps
	 * the unrounded millisecond value.
	 */
	private long time;
	private long actualTime;
	/**
	 * Atomic so that concurrent hit calls on one shared record are all counted.
	 */
	private AtomicInteger count = new AtomicInteger(0);
	private Map<String,String> params =  new HashMap<>();
	private Scope scope;
	private String displayName;
	/**
	 * Runs parallel to params: maps each parameter key to the DataType id it was added with.
	 */
	private Map<String,String> paramType =  new HashMap<>();

	public TrackerData() {}


	/**
	 * actualTime keeps this clock reading exactly, while setTime reads the clock itself and stores
	 * a minute-rounded value.
	 */
	public TrackerData(String featureName, String path)
	{
		this.featureName=featureName;
		this.path=path;
		Long currentTime=System.currentTimeMillis();
		setActualTime(currentTime);
		setTime(currentTime);
	}

	/**
	 * Records every value with the STRING type id. A repeated key overwrites its entry in params
	 * but still appends a second entry to uniqueID.
	 */
	public void addParam(String key, String value)
	{
		uniqueID += (key+":"+value+" ");
		this.params.put(key,value);
		paramType.put(key,DataType.STRING.getID());
	}

	void setFeatureName(String name)
	{
		this.featureName = name;
	}

	void setPath(String path)
	{
		this.path = path;
	}
	/**
	 * Stores value.toString() so params stays String-valued, and keeps the given type's id in
	 * paramType. A null value throws NullPointerException after uniqueID has already been
	 * extended.
	 */
	void addParam(String key, DataType type, Object value)
	{
		uniqueID += (key+":"+value+" ");
		this.params.put(key,value.toString());
		paramType.put(key,type.getID());
	}
	void setScope(Scope scope)
	{
		this.scope = scope;
	}
	public Scope getScope()
	{
		return scope;
	}


	public String getDisplayName() {
		return displayName;
	}


	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void hit()
	{
		this.count.incrementAndGet();
	}
	/**
	 * Formats time, not actualTime, in the JVM default time zone, building a new formatter on each
	 * call.
	 */
	public String getDate()
	{

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(new Date(this.time));
	}
	public String getBrowser() {
		return browser;
	}


	public void setBrowser(String browser) {
		this.browser = browser;
	}


	public String getBrowser_version() {
		return browser_version;
	}


	public void setBrowserVersion(String browser_version) {
		this.browser_version = browser_version;
	}


	public String getOs() {
		return os;
	}


	public void setOs(String os) {
		this.os = os;
	}


	public String getDevice() {
		return device;
	}


	public void setDevice(String device) {
		this.device = device;
	}

	public long getTime()
	{
		return this.time;
	}


	public void setRemoteAddress(String remoteAddress)
	{

		this.clientIP=remoteAddress;
	}

	public String getRemoteAddress() {
		return clientIP;
	}

	/**
	 * The argument is replaced by the current clock reading, which is then rounded down to the
	 * start of the local minute in the same way as setCustomTime.
	 */
	public void setTime(long time) {
		time= System.currentTimeMillis();
		int offset= TimeZone.getDefault().getOffset(System.currentTimeMillis());
		time= time + offset;
		time = ((time/ (60*1000)) * 60 * 1000)- offset;
		this.time=time;
	}
	/**
	 * Rounds down to the start of the minute in the default time zone. With an offset of
	 * 19,800,000 ms and time 100,000, time+offset is 19,900,000; dividing by 60,000 gives 331,
	 * times 60,000 is 19,860,000, and subtracting the offset leaves 60,000. Applying it again to
	 * an already rounded value leaves the value unchanged.
	 */
	public void setCustomTime(long time) {
		int offset= TimeZone.getDefault().getOffset(time);
		time= time + offset;
		time = ((time/ (60*1000)) * 60 * 1000)- offset;
		this.time=time;
	}
	public void setActualTime(long time)
	{
		this.actualTime=time;
	}
	public long getActualTime()
	{
		return this.actualTime;
	}


	public long getZuid() {
		return zuid;
	}

	public void setZuid(long zuid) {
		this.zuid = zuid;
	}

	public long getSasID() {
		return sasID;
	}

	public void setSasID(long sasID) {
		this.sasID = sasID;
	}



	public long getOrgID() {
		return orgID;
	}

	public void setOrgID(long orgID) {
		this.orgID = orgID;
	}

	public String getPaymentPlan() {
		return paymentPlan;
	}

	public void setPaymentPlan(String paymentPlan) {
		this.paymentPlan = paymentPlan;
	}

	public String getEmailAddress() {
		return emailAddress;
	}


	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}


	public String getNoOfUsers() {
		return noOfUsers;
	}


	public void setNoOfUsers(String noOfUsers) {
		this.noOfUsers = noOfUsers;
	}


	public String getAddOn() {
		return addOn;
	}


	public void setAddOn(String addOn) {
		this.addOn = addOn;
	}


	public String getRegion() {
		return region;
	}


	public void setRegion(String region) {
		this.region = region;
	}


	public String getUserType() {
		return userType;
	}


	public void setUserType(String userType) {
		this.userType = userType;
	}
	/**
	 * Replaces the counter object rather than setting the existing one; loadValues uses it to
	 * restore a stored count.
	 */
	public void setCount(int value)
	{
		this.count= new AtomicInteger(value);
	}


	/**
	 * Mixes the fields that equals compares, with params.hashCode standing in for uniqueID.
	 * Records that differ only in client IP, browser, os, device, count or actualTime therefore
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (orgID ^ (orgID >>> 32));
		result = prime * result + ((uniqueID == null) ? 0 : params.hashCode());
		result = prime * result + ((paymentPlan == null) ? 0 : paymentPlan.hashCode());
		result = prime * result + (int) (sasID ^ (sasID >>> 32));
		result = prime * result + (int) (time ^ (time >>> 32));
		result = prime * result + ((featureName == null) ? 0 : featureName.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + (int) (zuid ^ (zuid >>> 32));
		result = prime * result + ((scope == null) ? 0 : scope.hashCode());
		return result;
	}


	/**
	 * Calls equals on this record's paymentPlan, featureName, path and uniqueID, so those must be
	 * non-null here; they start as "unknown" or "" and change only through setters and addParam.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null)
			return false;

		TrackerData other = (TrackerData) obj;
		if (orgID != other.orgID)
			return false;
		if (!paymentPlan.equals(other.paymentPlan))
			return false;
		if (sasID != other.sasID)
			return false;
		if (time != other.time)
			return false;
		if (!featureName.equals(other.featureName))
			return false;
		if (!path.equals(other.path))
			return false;
		if (zuid != other.zuid)
			return false;
		if (!uniqueID.equals(other.uniqueID))
			return false;
		if (scope == null) {
			if (other.scope != null)
				return false;
		} else if (!scope.equals(other.scope))
			return false;
		return true;
	}

	public String getFeatureName()
	{
		return this.featureName;
	}
	public String getFeatureURL()
	{
		return this.path;
	}
	/**
	 * Returns the live maps rather than copies. Changes made through them do not update uniqueID,
	 * which equals depends on.
	 */
	public Map<String,String> getParams()
	{
		return params;
	}
	public Map<String,String> getParamType()
	{
		return paramType;
	}


	public int getCount() {
		return count.get();
	}




	/**
	 * Integer codes for the map keys that asMap writes and loadValues reads. A code must stay the
	 * same on both sides for stored maps to load.
	 */
	static class TrackerDataMarsherUtil
	{
		static final Integer ZUID=1;
		static final Integer SASID=2;
		static final Integer CLIENT_IP=3;
		static final Integer PLAN=4;
		static final Integer FEATURE_NAME=5;
		static final Integer PATH=6;
		static final Integer ORG_ID=7;
		static final Integer PARAMS=8;
		static final Integer COUNT=9;
		static final Integer TIME=10;
		static final Integer BROWSER_VERSION=11;
		static final Integer BROWSER=12;
		static final Integer DEVICE=13;
		static final Integer OS=14;
		static final Integer EMAILADDRESS=15;
		static final Integer ADDON=16;
		static final Integer NO_OF_USERS=17;
		static final Integer REGION=18;
		static final Integer USER_TYPE=19;
		static final Integer ACTUAL_TIME=20;
		static final Integer SCOPE=21;
		static final Integer PARAM_TYPE=22;
		static final Integer DISPLAY_NAME=23;


	}


	/**
	 * Rebuilds a record from an asMap-style map, choosing the scoped layout when SCOPE is present.
	 * FEATURE_NAME and PATH must be present in both layouts, and CLIENT_IP in the unscoped one,
	 * because toString is called on them directly. Missing numbers default to 0 and a missing plan
	 * defaults to "unknown".
	 */
	@SuppressWarnings("rawtypes")
	public void loadValues(Map map)
	{
		if(map.get(TrackerDataMarsherUtil.SCOPE)!=null)
		{
			setOrgID(map.get(TrackerDataMarsherUtil.ORG_ID) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.ORG_ID).toString()));
			setZuid(map.get(TrackerDataMarsherUtil.ZUID) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.ZUID).toString()));
			setFeatureName(map.get(TrackerDataMarsherUtil.FEATURE_NAME).toString());
			setPath(map.get(TrackerDataMarsherUtil.PATH).toString());
			setPaymentPlan(map.get(TrackerDataMarsherUtil.PLAN) == null ? "unknown" : map.get(TrackerDataMarsherUtil.PLAN).toString());
			setScope(Scope.valueOf(map.get(TrackerDataMarsherUtil.SCOPE).toString()));
			setCount(map.get(TrackerDataMarsherUtil.COUNT)== null? 0:Integer.valueOf(map.get(TrackerDataMarsherUtil.COUNT).toString()));

			// Stored times pass through setCustomTime, which leaves an already minute-rounded
			// value unchanged.
			setCustomTime(map.get(TrackerDataMarsherUtil.TIME) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.TIME).toString()));
			setActualTime(map.get(TrackerDataMarsherUtil.ACTUAL_TIME) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.ACTUAL_TIME).toString()));
			setDisplayName(map.get(TrackerDataMarsherUtil.DISPLAY_NAME) == null ? "unknown" : map.get(TrackerDataMarsherUtil.DISPLAY_NAME).toString());

			// Parameters are re-added through addParam so that uniqueID is rebuilt. It follows the
			// map's iteration order, which can differ from the order in which they were first
			// added.
			HashMap<String,String> pMap = (map.get(TrackerDataMarsherUtil.PARAMS)==null)? new HashMap<String,String>() : (HashMap<String, String>) map.get(TrackerDataMarsherUtil.PARAMS);
			HashMap<String,String> pTypeMap = (map.get(TrackerDataMarsherUtil.PARAM_TYPE)==null)? new HashMap<String,String>() : (HashMap<String, String>) map.get(TrackerDataMarsherUtil.PARAM_TYPE);
			Set<String> pSet = pMap.keySet();
			for(String key : pSet)
			{
				addParam(key,DataType.getDataType(pTypeMap.get(key)),pMap.get(key));
			}
			return ;


		}
		// Unscoped layout: reads sasID and the client address but not scope, display name or
		// parameter types. Every parameter comes back with the STRING type.
		setZuid(map.get(TrackerDataMarsherUtil.ZUID) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.ZUID).toString()));
		setSasID(map.get(TrackerDataMarsherUtil.SASID) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.SASID).toString()));
		setOrgID(map.get(TrackerDataMarsherUtil.ORG_ID) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.ORG_ID).toString()));
		setPaymentPlan(map.get(TrackerDataMarsherUtil.PLAN) == null ? "unknown" : map.get(TrackerDataMarsherUtil.PLAN).toString());
		setFeatureName(map.get(TrackerDataMarsherUtil.FEATURE_NAME).toString());
		setPath(map.get(TrackerDataMarsherUtil.PATH).toString());
		setRemoteAddress(map.get(TrackerDataMarsherUtil.CLIENT_IP).toString());
		setCustomTime(map.get(TrackerDataMarsherUtil.TIME) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.TIME).toString()));
		setActualTime(map.get(TrackerDataMarsherUtil.ACTUAL_TIME) == null ? 0L : Long.valueOf(map.get(TrackerDataMarsherUtil.ACTUAL_TIME).toString()));
		setCount(map.get(TrackerDataMarsherUtil.COUNT)== null? 0:Integer.valueOf(map.get(TrackerDataMarsherUtil.COUNT).toString()));
		HashMap<String,String> pMap = (map.get(TrackerDataMarsherUtil.PARAMS)==null)? new HashMap<String,String>() : (HashMap<String, String>) map.get(TrackerDataMarsherUtil.PARAMS);
		Set<String> pSet = pMap.keySet();
		for(String key : pSet)
		{
			addParam(key,pMap.get(key));
		}
	}

	/**
	 * Writes either the scoped or the unscoped key set, mirroring loadValues. params and paramType
	 * are put in as the live maps.
	 */
	public  Map<Integer, Object> asMap() 
	{
		Map<Integer,Object> map = new HashMap<>();
		if(scope!=null)
		{
			map.put(TrackerDataMarsherUtil.ORG_ID,orgID); 
			map.put(TrackerDataMarsherUtil.ZUID,zuid); 
			map.put(TrackerDataMarsherUtil.FEATURE_NAME,featureName); 
			map.put(TrackerDataMarsherUtil.PATH,path);
			map.put(TrackerDataMarsherUtil.PLAN,paymentPlan);
			map.put(TrackerDataMarsherUtil.SCOPE,scope.toString());
			map.put(TrackerDataMarsherUtil.COUNT,count.get());

			map.put(TrackerDataMarsherUtil.TIME,time); 
			map.put(TrackerDataMarsherUtil.ACTUAL_TIME,actualTime);
			map.put(TrackerDataMarsherUtil.PARAMS,params);
			map.put(TrackerDataMarsherUtil.PARAM_TYPE,paramType);
			map.put(TrackerDataMarsherUtil.DISPLAY_NAME,displayName);
			
			return map;
		}
		map.put(TrackerDataMarsherUtil.ZUID,zuid); 
		map.put(TrackerDataMarsherUtil.SASID,sasID); 
		map.put(TrackerDataMarsherUtil.ORG_ID,orgID);
		map.put(TrackerDataMarsherUtil.PLAN,paymentPlan);
		map.put(TrackerDataMarsherUtil.FEATURE_NAME,featureName); 
		map.put(TrackerDataMarsherUtil.PATH,path);
		map.put(TrackerDataMarsherUtil.CLIENT_IP,clientIP);

		map.put(TrackerDataMarsherUtil.TIME,time); 
		map.put(TrackerDataMarsherUtil.ACTUAL_TIME,actualTime); 
		map.put(TrackerDataMarsherUtil.COUNT,count.get());
		map.put(TrackerDataMarsherUtil.PARAMS,params);
		return map;
	}


	/**
	 * Matches the key by reference against the PARAMS constant; only that entry is reported as not
	 * compressible.
	 */
	@Override
	public boolean isCompressable(Integer key) {
		if(TrackerDataMarsherUtil.PARAMS == key)
		{
			return false;
		}
		return true;
	}


	@Override
	public Map getValueMap() {
		return null;
	}
	@Override
	public String toString() 
	{
		return "Name : "+ featureName+ " Path" +path+" ZUID : "+ zuid + " ORGID : "+ orgID+ 
				" SASID : "+  sasID+ " Browser :"+ browser + " Browser Version: " + browser_version+ " CLIENT_IP : "+clientIP+ 
				" Payment Plan : "+ paymentPlan+ " os : "+ os+ " Device : "+ device+" Email: "  + emailAddress + " ADDON :" +addOn +
				" NO_OF_USERS : "+ noOfUsers+ " Region :"+ region+" User Type - "+userType+ " Keys : "+params.toString() + " count is : " + count.get();
	}





}
