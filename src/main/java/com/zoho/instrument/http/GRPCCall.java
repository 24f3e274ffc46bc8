/*
 * An HTTPCall tagged with its own call-type code and built from a URL the same way as
 * HTTPCall.newInstance. Its statistics keep slots 0 to 8 but never fill slot 9, the
 * unsized-payload slot.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.ObjectMapper;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class GRPCCall extends HTTPCall {
	public GRPCCall(){
		setCallType(ObjectMapper.getCodeForClass(GRPCCall.class));
	}



	public static GRPCCall newInstance(URL url) {
		String _url = url.toString();
		GRPCCall call = new GRPCCall();
		call.urlObject = url;
		call.setURL(_url);
		call.hostName = url.getHost();
		call.port = url.getPort();
		return call;
	}

	/**
	 * Same aggregation as HTTPCall, minus the slot 9 count of calls with neither chunking nor a
	 * known length.
	 */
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
	}

	@Override
	protected Map<Integer, Long> getCallStats(){
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		map.put(0,getRx());
		map.put(1,getTx());
		map.put(2,getDuration());
		map.put(7,(long)getISFailed());
		return map;
	}

}
