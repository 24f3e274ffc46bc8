/*
 * Records the cost of taking a Redis pool connection as a Call: newInstance fills in the pool
 * details, start stamps the time, and complete closes the call and, when a request is current,
 * passes the CONNECTION_CALL_DURATION threshold to checkAndInstrument. asMap and loadValues carry
 * the ip, pool name and db under keys 1 to 3, while payLoadAsMap adds only the ip.
 */
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

/**
 * Taking a connection from a Redis pool. Like MemcacheConnectionCall, it is recorded only when it
 * took longer than CONNECTION_CALL_DURATION, and with no current request it only takes its times.
 */
public class RedisConnectionCall extends Call {
	private String ip;
	private String poolName;
	private Integer db;

	public RedisConnectionCall() {
		setCallType(ObjectMapper.getCodeForClass(RedisConnectionCall.class));
	}

	public static RedisConnectionCall newInstance(String ip, String poolName, Integer db) {
		RedisConnectionCall call = new RedisConnectionCall();
		call.ip = ip;
		call.poolName = poolName;
		call.db = db;
		return call;
	}

	@Override
	public void start() {
		Request req = InstrumentManager.getCurrentRequest();
		this.startTime = System.currentTimeMillis();
		if (req != null) {
			// With a current request, setStartTime gets the offset from that request's start: a
			// request started at 1000 and a call started at 1500 give 500.
			this.setStartTime(startTime - req.getStartTime());
		}
	}

	@Override
	public void complete() {
		super.complete();
		if (InstrumentManager.getCurrentRequest() == null) {
			return;
		}
		Integer threshold = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION);
		// A missing threshold counts as 0.
		checkAndInstrument(threshold == null ? 0 : threshold.intValue());
	}

	@Override
	protected String getDestination() {
		return ip;
	}

	static class RedisConnectionMarshallerUtil {
		private static final Integer IP = 1;
		private static final Integer POOL_NAME = 2;
		private static final Integer DB = 3;
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		ip = (String) map.get(RedisConnectionMarshallerUtil.IP);
		poolName = (String) map.get(RedisConnectionMarshallerUtil.POOL_NAME);
		// db stays null when the map has no entry, rather than taking the 0 fallback given to
		// getAsInt.
		db = map.get(RedisConnectionMarshallerUtil.DB) == null ? null : getAsInt(map, RedisConnectionMarshallerUtil.DB, 0);
	}

	@Override
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		map.put(RedisConnectionMarshallerUtil.POOL_NAME, poolName);
		map.put(RedisConnectionMarshallerUtil.DB, db);
		map.put(RedisConnectionMarshallerUtil.IP, ip);
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap() {
		Map<Object, Object> map = super.payLoadAsMap();
		map.put(RedisConnectionMarshallerUtil.IP, ip);
		return map;
	}
}
