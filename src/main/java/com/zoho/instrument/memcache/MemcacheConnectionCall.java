/*
 * Records a memcache connection call as a Call with a pool name and a cluster IP, and reports the
 * IP as its destination. start() records its own timing rather than calling the base start.
 * complete() passes a configured duration threshold to checkAndInstrument. asMap and loadValues
 * convert the call to and from a map keyed by small integers.
 */
package com.zoho.instrument.memcache;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class MemcacheConnectionCall extends Call {	
	private String poolName;
	private String clusterIp;

	public MemcacheConnectionCall() {
		// The call type is set at construction, since start() here does not run the base start.
		setCallType(ObjectMapper.getCodeForClass(MemcacheConnectionCall.class));
	}
	@Override
	public void start() {
		Request req = InstrumentManager.getCurrentRequest();
		// Example: if the request started at 1000 ms and now is 1250 ms, setStartTime receives
		// 250. Without a request, setStartTime is not called.
		this.startTime = System.currentTimeMillis();
		if (req != null) {
			this.setStartTime(startTime - req.getStartTime());
		}
	}
	
	public static MemcacheConnectionCall newInstance(String poolName){
		MemcacheConnectionCall connCall = new MemcacheConnectionCall();
		connCall.setPoolName(poolName);
		return connCall;
	}
	
	public void setClusterIP(String clusterIP){
        this.clusterIp = clusterIP;
	}

	public void setPoolName(String poolName){
		this.poolName = poolName;
	}
	
	public String getPoolName(){
		return poolName;
	}
	
	public String getClusterIP(){
		return clusterIp;
	}

	@Override
	protected String getDestination() {
		return getClusterIP();
	}
	
	public void complete(){
		super.complete();
		// A missing threshold setting counts as 0. The check runs only after the base completion.
		int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
		checkAndInstrument(thresholdDuration);
	}

	static class MemCacheConnectionMarshallerUtil {
	    private static final Integer CLUSTER_IP = 1;
        private static final Integer POOL_NAME = 2;
	}

	public void loadValues(Map map) {
        super.loadValues(map);
        // A missing cluster IP or pool name loads as null, unlike MemCacheCall, which fills in
        // placeholder text.
        setClusterIP(map.get(MemCacheConnectionMarshallerUtil.CLUSTER_IP) == null ? null : map.get(MemCacheConnectionMarshallerUtil.CLUSTER_IP).toString());
        setPoolName(map.get(MemCacheConnectionMarshallerUtil.POOL_NAME) == null ? null : map.get(MemCacheConnectionMarshallerUtil.POOL_NAME).toString());
	}

	public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(MemCacheConnectionMarshallerUtil.POOL_NAME, getPoolName());
        map.put(MemCacheConnectionMarshallerUtil.CLUSTER_IP, getClusterIP());
        return map;
	}

	public Map<Object, Object> payLoadAsMap() {
        Map<Object, Object> map = super.payLoadAsMap();
        // The payload carries only the cluster IP and leaves out the pool name.
        map.put(MemCacheConnectionMarshallerUtil.CLUSTER_IP, getClusterIP());
        return map;
	}

}
