/*
 * Times the setup of one HTTP connection, keeping the URL without its query plus the host and
 * port. start stores the absolute start time and, when a request is active, the offset from that
 * request's start. complete reads a duration threshold from Configuration, using 0 when it is
 * absent, and passes it to checkAndInstrument. getDestination builds the same kind of key as
 * HTTPCall. For an internal host whose address is an IP, it still appends the path pattern after
 * host:port.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.Map;

public class HTTPConnectionCall extends Call{
	private String url;
	protected String hostName;
	protected int port;

	public HTTPConnectionCall(){
		setCallType(ObjectMapper.getCodeForClass(HTTPConnectionCall.class));
	}

	@Override
	public void start() {
		Request req = InstrumentManager.getCurrentRequest();
		// startTime keeps the absolute wall-clock time. The recorded start is an offset from the
		// request's start and is set only while a request is active.
		startTime = System.currentTimeMillis();
		if (req != null) {
			setStartTime(startTime - req.getStartTime());
		}
	}

	public static HTTPConnectionCall newInstance(URL url) {
		HTTPConnectionCall connectionCall = new HTTPConnectionCall();
		connectionCall.setURL(url.toString());
		connectionCall.hostName = url.getHost();
		connectionCall.port = url.getPort();
		return connectionCall;
	}

	public void setURL(String url) {
		// Unlike HTTPCall.setURL, this does not add to the request's data size.
		this.url = url.split("[?]", 2)[0];
	}

	public String getURL() {
		return this.url;
	}

	@Override
	public void complete() {
		super.complete();
		// The threshold is 0 when no CONNECTION_CALL_DURATION constant is configured.
		int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION).intValue();
		checkAndInstrument(thresholdDuration);
	}

	@Override
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		map.put(HTTPConnectionCallMarshallerUtil.URL, getURL());
		return map;
	}

	@Override
	public Map<Object, Object> payLoadAsMap() {
		Map<Object, Object> map = super.payLoadAsMap();
		map.put(HTTPConnectionCallMarshallerUtil.URL, getURL());
		return map;
	}

	@Override
	protected String getDestination(){
		if(this.url == null || this.hostName == null) {
			return null;
		}
		String param = this.hostName;
		if(InstrumentUtil.checkIsIP(param)) {
			param = param + ":" + this.port;
		}
		boolean isInternalCall = Handler.isInternalCall(this.hostName);
		String[] urlSplit = this.url.split(this.hostName);
		if(isInternalCall && urlSplit.length > 1 ) {
			param += HTTPCall.getURLPattern(urlSplit[1]);
		}
		return param;
	}
	static class HTTPConnectionCallMarshallerUtil{
		private static final Integer URL = 1;
	}

	@Override
	public void loadValues(Map map){
		super.loadValues(map);
		// A missing URL loads as "unknown", so the url null check in getDestination no longer
		// applies after loading.
		setURL(map.get(HTTPConnectionCallMarshallerUtil.URL) == null ? "unknown" : map.get(HTTPConnectionCallMarshallerUtil.URL).toString());
	}
}
