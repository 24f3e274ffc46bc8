/*
 * Records one Cassandra query as a Call, using the cluster address as its destination. The query
 * text is charged against the current request's metric data budget. Per-call numbers feed a
 * ten-slot aggregate stats array and a sparse stats map. asMap and loadValues round-trip all four
 * fields through integer keys, while payLoadAsMap carries only cluster and query.
 */
package com.zoho.instrument.cassandra;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.HashMap;
import java.util.Map;

public class CassandraCall extends Call {

	private String query;
	private String clusterIp;
	private long userId;
	private int noOfRowsIterated;
	
	public CassandraCall() {
		// The call type code is looked up from the class, so every instance is tagged without the
		// caller setting it.
		setCallType(ObjectMapper.getCodeForClass(CassandraCall.class));
	}
	
	public static CassandraCall newInstance() {
		return new CassandraCall();
	}
	
	/**
	 * setUserId unboxes the Long, so a null userId throws NullPointerException.
	 */
	public static CassandraCall newInstance(String clusterIp, String query, Long userId) {
		CassandraCall cassandraCall = new CassandraCall();
		cassandraCall.setQuery(query);
		cassandraCall.setClusterIp(clusterIp);
		cassandraCall.setUserId(userId);
		return cassandraCall;
	}

	/**
	 * Once the query would push the request's running size past METRIC_DATA_SIZE, "-" is kept
	 * instead and the size grows by just 1. For example, with a limit of 1000, a size of 990 and a
	 * 20-character query, the total of 1010 exceeds the limit, so the query becomes "-" and the
	 * size becomes 991. Outside a request nothing is counted.
	 */
	public void setQuery(String query) {
		this.query = query;
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null) return;
		final int totalDataSize = req.currentDataSize + query.length();
		if (totalDataSize > Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE)) {
			this.query = "-";
			req.currentDataSize++;
			return;
		}
		req.currentDataSize = totalDataSize;
	}
	
	@Override
	protected void updateValuesInArray(ArrayWrapper cassandraStats) {// ArrayWrapper order: rx,tx,dur,total_rx,total_tx,total_dur,count,failure_count,success_count,rows_iterated
		cassandraStats.setMax(0, getRx());
		cassandraStats.setMax(1, getTx());
		cassandraStats.setMax(2, getDuration());
		cassandraStats.add(3, getRx());
		cassandraStats.add(4, getTx());
		cassandraStats.add(5, getDuration());
		cassandraStats.add(6, 1);
		cassandraStats.add(7, getISFailed());
		cassandraStats.add(8, getISFailed()==1?0:1);
		cassandraStats.setMax(9, this.noOfRowsIterated);
	}

	@Override
	protected Map<Integer, Long> getCallStats() {
		// Keys reuse the array slot numbers, so 7 is the failed flag and 9 the rows iterated; only
		// five slots are reported.
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		map.put(0, getRx());
		map.put(1, getTx());
		map.put(2, getDuration());
		map.put(7, (long) getISFailed());
		map.put(9, (long) noOfRowsIterated);
		return map;
	}
	
	@Override
	public void complete() {
		Request request = InstrumentManager.getCurrentRequest();
		// Skips the base completion when there is no current request or when the completed flag is
		// 0.
		if(getISCompleted() == 0 || request == null) {
			return;
		}
		super.complete();
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setClusterIp(String clusterIp) {
		this.clusterIp = clusterIp;
	}
	
	public String getClusterIp() {
		return clusterIp;
	}
	
	public void setNoOfRowsIterated(int rowsIterated) {
		this.noOfRowsIterated = rowsIterated;
	}
	
	public int getNoOfRowsIterated() {
		return noOfRowsIterated;
	}
	
	@Override
	protected String getDestination() {
		return getClusterIp();
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}
	
	/**
	 * Integer keys for this class's own fields in the marshalled map.
	 */
	static class CassandraMarshallerUtil{
		static final Integer CLUSTER_IP = 1;
		static final Integer QUERY = 2;
		static final Integer USER_ID = 3;
		static final Integer NO_OF_ROWS_ITERATED = 4;

	}
	
	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		setClusterIp((String) map.get(CassandraMarshallerUtil.CLUSTER_IP));
		// Goes through setQuery, so a reloaded query is charged against the current request's
		// budget again and may become "-".
		setQuery((String) map.get(CassandraMarshallerUtil.QUERY));
		// A missing user id or row count defaults to 0.
		this.setUserId(getAsLong(map, CassandraMarshallerUtil.USER_ID, 0L));
		this.setNoOfRowsIterated(getAsInt(map, CassandraMarshallerUtil.NO_OF_ROWS_ITERATED, 0));
		
	}

	@Override
	public Map<Object,Object> asMap() {
		Map<Object,Object> cassandraMap = super.asMap();
		cassandraMap.put(CassandraMarshallerUtil.CLUSTER_IP, getClusterIp());
		cassandraMap.put(CassandraMarshallerUtil.QUERY, getQuery());
		cassandraMap.put(CassandraMarshallerUtil.USER_ID, getUserId());
		cassandraMap.put(CassandraMarshallerUtil.NO_OF_ROWS_ITERATED, getNoOfRowsIterated());
		return cassandraMap;
	}
	
	@Override
	public Map<Object,Object> payLoadAsMap(){
		Map<Object,Object> cassandraMap= super.payLoadAsMap();
		cassandraMap.put(CassandraMarshallerUtil.CLUSTER_IP, getClusterIp());
		cassandraMap.put(CassandraMarshallerUtil.QUERY, getQuery());
		return cassandraMap;
	}
}
