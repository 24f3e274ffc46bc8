package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request's totals: a summary row per call type, one per destination, and the socket bytes per
 * remote ip and port.
 */
public class CallSummary {

	private Map<CallConf, ArrayWrapper> callVsSummary = new ConcurrentHashMap<>();
	private Map<Destination, ArrayWrapper> destinationSummary = new ConcurrentHashMap<>();
	private Map<MIIOAnalytics.IPPort, IOBytesVO> ipVsIOBytes = new ConcurrentHashMap<>();

	public ArrayWrapper getCallStats(CallConf callConf) {
		return callVsSummary.computeIfAbsent(callConf, c -> new ArrayWrapper(c.getNoOfParams()));
	}

	/** True when the destination is new to this request. */
	boolean addDestination(Destination destination) {
		return !destinationSummary.containsKey(destination);
	}

	ArrayWrapper getDestinationStats(Destination destination, CallConf callConf) {
		return destinationSummary.computeIfAbsent(destination, d -> new ArrayWrapper(callConf.getNoOfParams()));
	}

	public void addIOBytesStats(MIIOAnalytics.IPPort ipPort, long tx, long rx, boolean isRUMEnabled) {
		IOBytesVO vo = ipVsIOBytes.computeIfAbsent(ipPort, p -> new IOBytesVO(0L, 0L));
		vo.add(rx, tx);
		vo.setisRUMEnabled(isRUMEnabled);
	}

	public Map<CallConf, ArrayWrapper> getCallVsSummary() {
		return callVsSummary;
	}

	public Map<Destination, ArrayWrapper> getDestinationSummary() {
		return destinationSummary;
	}

	public Map<MIIOAnalytics.IPPort, IOBytesVO> getIpVsIOBytes() {
		return ipVsIOBytes;
	}
}
