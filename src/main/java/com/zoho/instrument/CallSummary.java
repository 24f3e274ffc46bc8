package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.HashMap;
import java.util.List;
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

	public void setIpVsIOBytes(Map<MIIOAnalytics.IPPort, IOBytesVO> ipVsIOBytes) {
		this.ipVsIOBytes = new ConcurrentHashMap<>(ipVsIOBytes);
	}

	/** The summary rows by call code, as marshalled. */
	public Map<String, List<Long>> asMap() {
		Map<String, List<Long>> map = new HashMap<>();
		callVsSummary.forEach((conf, row) -> map.put(conf.getCallCode(), row.asList()));
		return map;
	}

	/** Reads back what asMap wrote. */
	public void setSummary(Map summary) {
		callVsSummary = new ConcurrentHashMap<>();
		for (Object code : summary.keySet()) {
			CallConf conf = ObjectMapper.getCallConfByCallCode((String) code);
			if (conf != null) {
				callVsSummary.put(conf, ArrayWrapper.of((List<?>) summary.get(code)));
			}
		}
	}

	/**
	 * Reads back the destination summary; marshalled, its keys and rows arrive as their
	 * toString forms ("callType@ip", "[1, 2]").
	 */
	public void setDestinationSummary(Map summary) {
		destinationSummary = new ConcurrentHashMap<>();
		for (Object key : summary.keySet()) {
			Object row = summary.get(key);
			destinationSummary.put(key instanceof Destination ? (Destination) key : Destination.parse(key.toString()),
					row instanceof ArrayWrapper ? (ArrayWrapper) row : ArrayWrapper.parse(row.toString()));
		}
	}
}
