/*
 * Records one memcache operation as a Call, carrying an operation code, the key or keys involved
 * and a cluster address. Keys are admitted against the current request's data-size budget. A host
 * stored by setIpPortInThreadLocal is picked up and cleared when complete() runs. asMap and
 * loadValues convert the call to and from a map keyed by small integers, and payLoadAsMap leaves
 * the key out.
 */
package com.zoho.instrument.memcache;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class MemCacheCall extends Call {

    /**
     * These codes 0 to 11 follow the declaration order of Operation, so getOperationName maps each
     * code to the constant at that index.
     */
    public static final Integer GET = 0;
    public static final Integer GETMULTI = 1;
    public static final Integer PUT = 2;
    public static final Integer REMOVE = 3;
    public static final Integer GETFORSET = 4;
    public static final Integer CHECKANDSET = 5;
    public static final Integer ADDORINCREMENT = 6;
    public static final Integer INCREMENT = 7;
    public static final Integer APPEND = 8;
    public static final Integer PREPEND = 9;
    public static final Integer ADD = 10;
    public static final Integer PURGE = 11;
	
	private static enum Operation {
        GET, GETMULTI, PUT, REMOVE, GETFORSET, CHECKANDSET, ADDORINCREMENT, INCREMENT, APPEND, PREPEND, ADD, PURGE
    }

    private static Operation[] operations = Operation.values();
    private int operation;
    private String key;
    private String clusterIp;
	private static ThreadLocal<String> ipThreadLocal = new ThreadLocal<String>();
	/**
	 * Read once at class load from a JVM system property. When it is false, setKey and setKeys
	 * always store "-" instead of the key.
	 */
	public static boolean sendKey = Boolean.getBoolean("com.zoho.instrument.memcachekey.enable");
	
	public static MemCacheCall getInstance(Integer operation) {
		MemCacheCall call = new MemCacheCall();
		call.setOperation(operation);
		return call;
	}

	@Override
	public void start() {
		// The call type code is set before the base start runs.
		setCallType(ObjectMapper.getCodeForClass(MemCacheCall.class));
		super.start();
	}

    public void setOperation(int operation) {
        this.operation = operation;
    }
    
	public void setKey(String key) {
        this.key = key;
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null){
        	return;
        }
        // Example: with currentDataSize 90, an 8-character key and a limit of 100, the total 98
        // fits, so the key is kept and the size becomes 98. With a limit of 95, the key becomes
        // "-" and the size only grows by 1, to 91.
        int totalDataSize = req.currentDataSize + key.length();
        // Without a current request, the key is kept as given and no budget is charged.
        if((sendKey) && (totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue())) {
        	req.currentDataSize = totalDataSize; 
        } else {
        	this.key = "-";
        	req.currentDataSize++;   	//atleast send - symbol
        }
    }
    
	public void setKeys(String[] keys) {
		// Every key is followed by a comma, so {"a","b"} becomes "a,b," and an empty array becomes
		// "". This joined string is what the budget check measures.
		String fullKeys = formCommaSeperatedValue(keys);
		this.key = fullKeys;
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null){
        	return;
        }
		int totalDataSize = req.currentDataSize + fullKeys.length();
        if((sendKey) && (totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue())) {
        	req.currentDataSize = totalDataSize; 
        } else {
        	this.key = "-";
        	req.currentDataSize++;   	//atleast send - symbol
        }
    }

	public Integer getOperation() {
		return operation;
	}

	private static String formCommaSeperatedValue(String keys[]) {
		StringBuffer allKeys = new StringBuffer();
		for (String key : keys) {
			allKeys.append(key);
			allKeys.append(",");
		}
		return allKeys.toString();
	}

	public String getKey() {
		return key;
	}

	public String getClusterIP() {
		return clusterIp;
	}

	public void setClusterIp(String ip) {
        // A null IP is ignored, so any cluster IP already set is kept.
        if(ip == null){
            return;
        }
        this.clusterIp = ip;
	}

	public static String getOperationName(int operationType) {
		// A code outside 0 to 11 throws ArrayIndexOutOfBoundsException. This includes the -1 that
		// loadValues sets when the operation is missing.
		Operation op = operations[operationType];
		return op.name();
	}

	public static void setIpPortInThreadLocal(String host){
		ipThreadLocal.set(host);
	}
	
	private static String getAndUnsetIPThreadLocal(){
		String host = ipThreadLocal.get();
		// The thread-local is cleared after reading, so a host recorded for one call is not reused
		// by a later call on the same thread.
		ipThreadLocal.set(null);
		return host;
	}
	
	@Override
	protected String getDestination() {
		return getClusterIP();
	}
	
	@Override
	public void complete(){
		// The host is applied before super.complete(), so the cluster IP is already in place when
		// the base completion runs. A null host leaves the current IP unchanged.
		String host = getAndUnsetIPThreadLocal();
		if(host != null){
			setClusterIp(host);
		}
		super.complete();
	}

	static class MemCacheMarshallerUtil {
		private static final Integer OPERATION = 1;
		private static final Integer KEY = 2;
		private static final Integer CLUSTERIP = 3;
	}

	public void loadValues(Map map) {
        super.loadValues(map);

        setOperation(map.get(MemCacheMarshallerUtil.OPERATION) == null ? -1 : Integer.valueOf(map.get(MemCacheMarshallerUtil.OPERATION).toString()).intValue());
        // The loaded key goes through setKey, so it is checked again against the current thread's
        // request budget and may be replaced with "-".
        setKey(map.get(MemCacheMarshallerUtil.KEY) == null  ? "Not Set" : map.get(MemCacheMarshallerUtil.KEY).toString());
        setClusterIp(map.get(MemCacheMarshallerUtil.CLUSTERIP) == null  ? "unknown" : (String)map.get(MemCacheMarshallerUtil.CLUSTERIP));
	}

	public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(MemCacheMarshallerUtil.OPERATION, getOperation());
        map.put(MemCacheMarshallerUtil.KEY, getKey());
        map.put(MemCacheMarshallerUtil.CLUSTERIP, getClusterIP());
        return map;
	}
	
	public Map<Object, Object> payLoadAsMap() {
        Map<Object, Object> map = super.payLoadAsMap();
        // Unlike asMap, the payload carries no key.
        map.put(MemCacheMarshallerUtil.OPERATION, getOperation());
        map.put(MemCacheMarshallerUtil.CLUSTERIP, getClusterIP());
        return map;
	}
	
}
