/*
 * Pairs an SQLCall with its request context: request start time, thread id, call number, URL,
 * request type and query, as sent to the query holder or to listeners. asMap adds these fields to
 * the call's own map under keys 11–17. getObject rebuilds an object from either that format or an
 * older one, recognised by the absence of key 11, where keys 1–6 held the object's fields
 * directly.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.Call;

import java.util.Map;
import java.util.logging.Logger;

public class SQLObject {

	private String url;
	private Long reqStartTime;
	private Long threadID;
	private String query;
	private Integer callNo;
	private SQLCall sqlCall;
	/**
	 * A primitive, so getPort returns 0 when never set and setPort must not receive null.
	 */
	private int portNo;
	/**
	 * A primitive, so getReqType returns 0 when never set and setReqType must not receive null.
	 */
	private int reqType;
	private static Logger logger = Logger.getLogger(SQLObject.class.getName());

	public SQLObject(Long reqStartTime, Long threadID, Integer callNo, SQLCall call,
				   String query) {
		this.reqStartTime = reqStartTime;
		this.threadID = threadID;
		this.callNo = callNo;
		this.sqlCall = call;
		this.query = query;
	}

	public Integer getReqType() {
		return reqType;
	}

	public void setReqType(Integer reqType) {
		this.reqType = reqType;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public SQLCall getSqlCall() {
		return sqlCall;
	}
	public void setSqlCall(SQLCall sqlCall) {
		this.sqlCall = sqlCall;
	}
	public Long getRequestStartTime() {
		return reqStartTime;
	}
	public void setRequestStartTime(Long time) {
		this.reqStartTime = time;
	}
	public Long getThreadID() {
		return threadID;
	}
	public void setThreadID(Long threadID) {
		this.threadID = threadID;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public Integer getCallNo(){ return callNo;  }
	public void setCallNo(Integer callNo){ this.callNo = callNo; }
	public void setPort(Integer portNo){ this.portNo = portNo; }
	public Integer getPort() { return portNo; }
	static class SQLObjectMarshallerUtil{
		public static final Integer REQ_START_TIME=11;
		public static final Integer THREAD_ID=12;
		public static final Integer CALL_NO=13;
		public static final Integer QUERY=14;
		public static final Integer IS_PROBLEMATIC = 15;
		public static final Integer URL=16;
		public static final Integer REQ_TYPE=17;
		//Keys of the older format, read only for compatibility
		public static final Integer V_REQ_START_TIME=1;
		public static final Integer V_CALL_START_TIME=2;
		public static final Integer V_QUERY=3;
		public static final Integer V_THREAD_ID=4;
		public static final Integer V_CALL_NO=5;
		public static final Integer V_CLUSTERIP=6;
	}
	public static SQLObject getObject(Map map){
		SQLCall call = new SQLCall();
		// The old format skips call.loadValues because its keys 1–6 overlap SQLCall's keys; key 2
		// there is a call start time, which SQLCall would read as its query. The call is therefore
		// left blank.
		if(map.get(SQLObject.SQLObjectMarshallerUtil.REQ_START_TIME)==null){ //new format fields are not present
			SQLObject object = new SQLObject(
					Call.getAsLong(map,SQLObject.SQLObjectMarshallerUtil.V_REQ_START_TIME,0L),
					Call.getAsLong(map,SQLObject.SQLObjectMarshallerUtil.V_THREAD_ID,0L),
					Call.getAsInt(map,SQLObject.SQLObjectMarshallerUtil.V_CALL_NO,0),
					call,
					(String)map.get(SQLObject.SQLObjectMarshallerUtil.V_QUERY));
			return object;
		}else{ //new format
			// In the new format, the call's fields and the object's fields share one map, so the
			// same map feeds both.
			call.loadValues(map);
			SQLObject object = new SQLObject(
					Call.getAsLong(map,SQLObject.SQLObjectMarshallerUtil.REQ_START_TIME,0L),
					Call.getAsLong(map,SQLObject.SQLObjectMarshallerUtil.THREAD_ID,0L),
					Call.getAsInt(map,SQLObject.SQLObjectMarshallerUtil.CALL_NO,0),
					call,
					(String)map.get(SQLObject.SQLObjectMarshallerUtil.QUERY));
			object.setUrl((String)map.get(SQLObjectMarshallerUtil.URL));
			// Defaults to 0 when the request type key is missing.
			object.setReqType(Call.getAsInt(map, SQLObjectMarshallerUtil.REQ_TYPE, 0));
			return object;
		}
	}

	
	public Map<Object,Object> asMap(){
		// Requires a non-null sqlCall; getObject always supplies one, and the object's keys from
		// 11 upward are added beside the call's own.
		Map<Object, Object> map = sqlCall.asMap();
		map.put(SQLObject.SQLObjectMarshallerUtil.REQ_START_TIME,getRequestStartTime());
		map.put(SQLObject.SQLObjectMarshallerUtil.QUERY,getQuery());
		map.put(SQLObject.SQLObjectMarshallerUtil.THREAD_ID,getThreadID());
		map.put(SQLObject.SQLObjectMarshallerUtil.CALL_NO,getCallNo());
		map.put(SQLObjectMarshallerUtil.URL, getUrl());
		map.put(SQLObjectMarshallerUtil.REQ_TYPE, getReqType());
		return map;
	}
	
	@Override
	public String toString() {
		// The query is left out of this text.
		return "[CallNo:"+getCallNo()+",ReqStartTime:"+getRequestStartTime()+",ThreadID:"+getThreadID()+",URL:"+getUrl()+",ReqType:"+getReqType()+"]";
	}

}
