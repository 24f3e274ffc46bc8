/*
 * HBase variant of CommonCall that adds table name, query, operation type, batch size and rows
 * iterated. The query is charged against the current request's metric data budget. The extra
 * fields are marshalled under keys 6 to 10, and per-call figures feed a ten-slot stats array and a
 * sparse stats map laid out the same way as CassandraCall's.
 */
package com.zoho.instrument.common;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.HashMap;
import java.util.Map;

public class HBaseCall extends CommonCall {

	private String tableName;
	private String query;
	private int noOfRowsIterated;
	private int batchCount;
	/**
	 * Holds an HBaseCall.OperationType ordinal, kept separate from CommonCall's operation field.
	 */
	private int operationType;

	/**
	 * Hides CommonCall.OperationType, so unqualified references in this class mean the HBase
	 * operations.
	 */
	public enum OperationType {
		NONE, GET, PUT, SCAN, DELETE, BATCHGET, BATCHPUT, BATCHDELETE
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Once the request's running size plus the query length exceeds METRIC_DATA_SIZE, "-" is
	 * stored and the size grows by only 1. For example, at 995 of 1000, a 10-character query is
	 * stored as "-" and the size becomes 996.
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

	public int getNoOfRowsIterated() {
		return noOfRowsIterated;
	}

	public void setNoOfRowsIterated(int noOfRowsIterated) {
		this.noOfRowsIterated = noOfRowsIterated;
	}

	public int getBatchCount() {
		return batchCount;
	}

	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	/**
	 * The destination array is joined into one comma-separated string when reported.
	 */
	public static HBaseCall newInstance(String[] destination) {
		HBaseCall call = new HBaseCall();
		call.setDestination(destination);
		return call;
	}

	public HBaseCall() {
		setCallType(ObjectMapper.getCodeForClass(HBaseCall.class));
	}
	
	@Override
	public Map<Object, Object> asMap() {
		Map<Object,Object> map = super.asMap();
		map.put(HbaseMarshallerUtil.OPR_TYPE, getOperationType());
		map.put(HbaseMarshallerUtil.BATCH_COUNT, getBatchCount());
		map.put(HbaseMarshallerUtil.NO_OF_ROWS_ITERATED, getNoOfRowsIterated());
		map.put(HbaseMarshallerUtil.TABLENAME, getTableName());
		map.put(HbaseMarshallerUtil.QUERY, getQuery());
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap() {
		// Only the query is added to CommonCall's payload; the table name and counters appear only
		// in asMap.
		Map<Object,Object> map = super.payLoadAsMap();
		map.put(HbaseMarshallerUtil.QUERY, getQuery());
		return map;
	}
	
	static class HbaseMarshallerUtil{
		// After CommonCall's keys 1 to 5, so that neither overwrites the other's values.
		private final static Integer OPR_TYPE = 6;
		private final static Integer NO_OF_ROWS_ITERATED = 7;
		private final static Integer BATCH_COUNT = 8;
		private final static Integer TABLENAME = 9;
		private final static Integer QUERY = 10;
		
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		this.setOperationType(getAsInt(map, HbaseMarshallerUtil.OPR_TYPE, 0));
		this.setBatchCount(getAsInt(map, HbaseMarshallerUtil.BATCH_COUNT, 0));
		this.setNoOfRowsIterated(getAsInt(map, HbaseMarshallerUtil.NO_OF_ROWS_ITERATED, 0));
		this.setTableName((String) map.get(HbaseMarshallerUtil.TABLENAME));
		// Reloading goes through setQuery, so the query is charged to the current request again.
		this.setQuery((String) map.get(HbaseMarshallerUtil.QUERY));
	}
	
	@Override
	protected void updateValuesInArray(ArrayWrapper hbaseStats) {// ArrayWrapper order: rx,tx,dur,total_rx,total_tx,total_dur,count,failure_count,success_count,rows_iterated
		hbaseStats.setMax(0, getRx());
		hbaseStats.setMax(1, getTx());
		hbaseStats.setMax(2, getDuration());
		hbaseStats.add(3, getRx());
		hbaseStats.add(4, getTx());
		hbaseStats.add(5, getDuration());
		hbaseStats.add(6, 1);
		hbaseStats.add(7, getISFailed());
		hbaseStats.add(8, getISFailed()==1?0:1);
		hbaseStats.setMax(9, this.noOfRowsIterated);
	}

	@Override
	protected Map<Integer, Long> getCallStats() {
		// Reports five of the ten slots, keyed by their array slot numbers.
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		map.put(0, getRx());
		map.put(1, getTx());
		map.put(2, getDuration());
		map.put(7, (long) getISFailed());
		map.put(9, (long) noOfRowsIterated);
		return map;
	}
	
}
