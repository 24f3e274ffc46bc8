/*
 * Records one outgoing HTTP call: its URL without the query, host, port, bytes sent and received,
 * status, timeouts, chunking, content length and connect time. asMap and loadValues serialize
 * these fields under integer keys from HTTPMarshallerUtil. updateValuesInArray and getCallStats
 * feed numbered statistic slots. getDestination builds the grouping key from the host, the port
 * for IP hosts, and the leading path for internal hosts. Each setURL adds the stripped URL length
 * to the current Request's data size.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class HTTPCall extends Call{
	
	String hostName ,url;
	int port;
	int rx, tx, readTimeout, connectionTimeout, status ,chunkSize;
	/**
	 * -1 means unknown. It is overwritten by a Content-Length header, by fixed-length streaming
	 * mode or by loadValues.
	 */
	int contentLength = -1;
	boolean isChunked;
	/**
	 * Keys treated as compressible: a copy of the inherited payLoadEntries plus the URL key. The
	 * static block below adds that key, and it runs after this initializer because it appears
	 * later in the class.
	 */
	private static Set<Integer> payLoadParams = new HashSet<>(payLoadEntries);
	protected URL urlObject;
    long connectTime;

	static{
		payLoadParams.add(HTTPMarshallerUtil.URL);
	}
	public HTTPCall() {
		super();
		setCallType(ObjectMapper.getCodeForClass(HTTPCall.class));
	}
	private static Logger logger = Logger.getLogger(HTTPCall.class.getName());
	public static HTTPCall newInstance(URL url) {
		String _url = url.toString();
		HTTPCall call = new HTTPCall();
		call.urlObject = url;
		call.setURL(_url);
		call.hostName = url.getHost();
		call.port = url.getPort();
		return call;
	}
	
	public int getRX() {
		return this.rx;
	}

	public URL getURLObject(){
		return this.urlObject;
	}
	
	
	/**
	 * Adds to the running total instead of replacing it. Because loadValues uses this method too,
	 * loading into a call that already has counts sums them.
	 */
	public void addRX(int rx) {
		int oldRx = getRX();
		this.rx = oldRx + rx;
	}

	public int getTX() {
		return this.tx;
	}

	public void addTX(int tx) {
		int oldTx = getTX();
		this.tx = tx + oldTx;
	}
	
	public int getReadTimeout() {
		return this.readTimeout;
	}
	
	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}
	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public String getURL() {
		return this.url;
	}
	
	public void setURLAndHost(String url) throws Exception{
		setURL(url);
		setHost(url);
	}
	
	/**
	 * new URL throws for a string that is not an absolute URL. The port is -1 when the URL gives
	 * none.
	 */
	public void setHost(String url) throws Exception{
		URL urlObject = new URL(url);
		this.hostName = urlObject.getHost();
		this.port = urlObject.getPort();
	}
	
	public void setURL(String url) {
		this.url = url.split("[?]", 2)[0];
		Request req = InstrumentManager.getCurrentRequest();
		if (req == null) {
			return;
		}
		req.currentDataSize  += this.url.length();
	}

	public int getStatus() {
		return this.status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isChunked() {
		return this.isChunked;
	}
	
	public void setChunked(boolean isChunked) {
		this.isChunked = isChunked;
	}
	
	public int getContentLength() {
		return this.contentLength;
	}
	
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	
	public int getChunkSize() {
		return this.chunkSize;
	}

	public void setConnectTime(long time) {
        connectTime = time;
    }

    public long getConnectTime() {
        return connectTime;
    }
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	@Override
	public boolean isCompressable(Object key) {
		return payLoadParams.contains(key);
	}

	@Override
	public String toString() {
		return "URL : " + getURL() + " Transferred: " + getTX() + " bytes" + " Received: " + getRX() + " bytes Completed: " + getISCompleted()  + " status : "+ getStatus(); 
	}
	
	@Override
	protected String getDestination() {
		if(this.url == null || this.hostName == null) {
			return null;
		}
		String param = this.hostName;
        if(InstrumentUtil.checkIsIP(param)) {
        	return param + ":" + this.port;
        }
        boolean isInternalCall = Handler.isInternalCall(this.hostName);
        String[] urlSplit = this.url.split(this.hostName);
        if(isInternalCall && urlSplit.length > 1 ) {
        	param += getURLPattern(urlSplit[1]);
        }
        return param;
	}
	
	/**
	 * Keeps the path up to the second '/' after the leading character. Tracing "/api/v1/users/7":
	 * the first search finds index 4 and the second finds 7, so it returns "/api/v1/". "/api" has
	 * no further '/' and returns "/", and "" returns "".
	 */
	static String getURLPattern(String urlPattern) {
		urlPattern = urlPattern.split("[?]")[0];
		if(urlPattern.length() == 0) {
			return "";
		}
		int endIndex = 0;
		for (int i = 0; i < 2; i++) {
			int index = urlPattern.indexOf("/",endIndex+1);
			if(index == -1) {
				break;
			}
			endIndex = index;
		}
		return	urlPattern.substring(0, endIndex+1);
	}
	
	@Override
	public void complete(Throwable th) {
		// Failures on URLs that Configuration says to ignore are recorded as a plain completion.
		// This check reads status, so the status should be set before this is called.
		boolean ignoreFailure = Configuration.shouldUrlBeIgnored(status, getURL(),hostName);
		if(ignoreFailure) {
			complete();
		}else {
			super.complete(th);
		}
	}
	
	public void checkForIAMCall(String header,String value){
		Request req = InstrumentManager.getCurrentRequest();
		if(req != null){
			// The header name must match exactly, including case, and a null value never counts.
			if(header.equals("mi.invoke.domain") && value != null && value.contains("accounts")){
				req.incrementNoOfIAMCalls();
			}
		}
	}

	@Override
	protected void updateValuesInArray(ArrayWrapper stats){
		//max rx, tx and duration
		stats.setMax(0,getRx());
		stats.setMax(1,getTx());
		stats.setMax(2,getDuration());

		//for average rx/tx
		stats.add(3,getRx());
		stats.add(4,getTx());
		stats.add(5,getDuration());
		stats.add(6,1L);
		//failed and successful call counts
		stats.add(7,getISFailed());
		stats.add(8,getISFailed() == 1 ? 0L : 1L);
		//calls sent with neither chunking nor a known content length
		if(chunkSize <= 0 && contentLength <= -1){
			stats.add(9,1L);
		}
	}

	@Override
	protected Map<Integer, Long> getCallStats(){
		Map<Integer, Long> map = new HashMap<>();
		map.put(0,getRx());
		map.put(1,getTx());
		map.put(2,getDuration());
		map.put(7,(long)getISFailed());
		// For a single call the unsized slot holds the bytes sent, not a count of 1.
		if(chunkSize <= 0 && contentLength <= -1){
			map.put(9,getTx());
		}
		return map;
	}

	static class HTTPMarshallerUtil{
		/**
		 * The keys shared by asMap and loadValues. URL also marks the compressible payload entry.
		 */
		static final Integer RX = 1,TX = 2, STATUS = 3, URL = 4, READ_TIME_OUT = 5, CONNECTION_TIME_OUT = 6,
			IS_CHUNKED = 7, CONTENT_LENGTH = 8,CHUNK_SIZE = 9, CONNECT_TIME = 10;
	}

	@Override
	public void loadValues(Map map){
		super.loadValues(map);
		// Missing keys default to 0 for tx and rx, -1 for status, timeouts and lengths, and false
		// for chunked.
		addTX(getAsInt(map, HTTPMarshallerUtil.TX, 0));
		addRX(getAsInt(map,HTTPMarshallerUtil.RX,0));
		setStatus(getAsInt(map,HTTPMarshallerUtil.STATUS,-1));
		// Goes through setURL, so the query is stripped again and the URL length is charged to the
		// current request again.
		setURL((String) map.get(HTTPMarshallerUtil.URL));
		setReadTimeout(getAsInt(map,HTTPMarshallerUtil.READ_TIME_OUT,-1));
		setConnectionTimeout(getAsInt(map,HTTPMarshallerUtil.CONNECTION_TIME_OUT,-1));
		setChunked(getAsBoolean(map,HTTPMarshallerUtil.IS_CHUNKED,false));
		setContentLength(getAsInt(map,HTTPMarshallerUtil.CONTENT_LENGTH,-1));
		setChunkSize(getAsInt(map,HTTPMarshallerUtil.CHUNK_SIZE,-1));
		setConnectTime(getAsLong(map,HTTPMarshallerUtil.CONNECT_TIME,-1L));
	}

	@Override
	public Map<Object, Object> asMap(){
		// Written under the same keys that loadValues reads, so a map from this method can be
		// loaded back into a call.
		Map<Object, Object> map = super.asMap();
		map.put(HTTPMarshallerUtil.RX,getRX());
		map.put(HTTPMarshallerUtil.TX,getTX());

		map.put(HTTPMarshallerUtil.STATUS,getStatus());
		map.put(HTTPMarshallerUtil.URL,getURL());
		map.put(HTTPMarshallerUtil.READ_TIME_OUT,getReadTimeout());
		map.put(HTTPMarshallerUtil.CONNECTION_TIME_OUT,getConnectionTimeout());

		map.put(HTTPMarshallerUtil.IS_CHUNKED,isChunked());
		map.put(HTTPMarshallerUtil.CONTENT_LENGTH,getContentLength());
		map.put(HTTPMarshallerUtil.CHUNK_SIZE,getChunkSize());
        map.put(HTTPMarshallerUtil.CONNECT_TIME,getConnectTime());
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap(){
		Map<Object, Object> map = super.payLoadAsMap();
		map.put(HTTPMarshallerUtil.URL,getURL());
		return map;
	}
}
