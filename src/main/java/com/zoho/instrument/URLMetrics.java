/*
 * Accumulates, for one URL and source IP, request counters, a response-time histogram,
 * per-destination call counters and per-user metrics, then serializes them all to a
 * DataOutputStream. Each request feeds modifyUrlParameters and modifyUserParameters. Each outgoing
 * call feeds modifyDestParameters, and pre-aggregated summaries feed
 * modifyDestParametersBeforeSecurityFilter. Every map is a ConcurrentHashMap filled with get
 * followed by putIfAbsent, so concurrent callers always end up updating the single entry stored
 * for a key. writeToStream emits everything in a fixed order and needs a short id for every
 * destination recorded here.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;

public class URLMetrics {
	private String url;
	private String sourceIp = "";
	private StatsArray urlData = new StatsArray(0,4,5);
	/**
	 * Keys are response-time windows of width 100 and values are hit counts.
	 */
	private ConcurrentHashMap<Short, LongAdder> histogramMap = new ConcurrentHashMap<Short, LongAdder>();
	/**
	 * Both plain-call and connection-call counters for a destination live in one StatsArray, at
	 * the DestConst slots.
	 */
	private ConcurrentHashMap<Destination, StatsArray> destStats = new ConcurrentHashMap<Destination, StatsArray>();
	private ConcurrentHashMap<Long, UserMetrics> userIdVsUserMetrics = new ConcurrentHashMap<>();
	private static Logger logger = Logger.getLogger(URLMetrics.class.getName());
	public URLMetrics(String purl, String psourceIp) {
		this.url = purl;
		this.sourceIp = psourceIp;
	}

	public void modifyUrlParameters(Request req) {
		modifyUrlData(req);

		modifyHistogramMap(req);
	}

	/**
	 * When the call type maps to a connection-call id, the destination is re-keyed with the mapped
	 * type and only the connection-call slots are updated. Otherwise the destination is kept as
	 * given and the plain-call slots are updated. newDest only matters on the plain-call path.
	 */
	public void modifyDestParameters(Call call, Destination pdestId, boolean newDest) {
		String destIp = pdestId.getIp();
		Short callType = ObjectMapper.getCallIdForConnectionCallId(pdestId.getCallType());
		if(callType != null) {
			pdestId = new Destination(destIp, callType);
			StatsArray destStatsArray = addInDestStatsMap(pdestId);
			modifyConnectionCallData(destStatsArray, call);
		} else {
			StatsArray destStatsArray = addInDestStatsMap(pdestId);
			modifyDestData(destStatsArray, call, newDest);
		}
	}
	
	/**
	 * Applies the same connection-call or plain-call split as modifyDestParameters, but takes
	 * totals from each summary instead of counting single calls.
	 */
	public void modifyDestParametersBeforeSecurityFilter(Map<Destination, ArrayWrapper> destinationVsSummary) {
		for (Map.Entry<Destination, ArrayWrapper> map : destinationVsSummary.entrySet()) {
			Destination pdestId = map.getKey();
			ArrayWrapper arrayWrapper = map.getValue();
			String destIp = pdestId.getIp();
			Short callType = ObjectMapper.getCallIdForConnectionCallId(pdestId.getCallType());
			if(callType != null) {
				pdestId = new Destination(destIp, callType);
				StatsArray destStatsArray = addInDestStatsMap(pdestId);
				modifyConnectionCallsDataBeforeSecurityFilter(destStatsArray, arrayWrapper);
			} else {
				StatsArray destStatsArray = addInDestStatsMap(pdestId);
				modifyDestDataBeforeSecurityFilter(destStatsArray, arrayWrapper);
			}
		}
	}

	public void modifyUserParameters(Request req) {
		// addInUserMap must run first so both updates go to the one shared entry for this user.
		UserMetrics userMetrics = addInUserMap(req);
		userMetrics.modifyUserData(req);
		userMetrics.markSampledIssues(req);
	}

	/**
	 * The UserMetrics is created with the org id of the first request seen for the user. Later
	 * requests for that user keep the stored org id.
	 */
	private UserMetrics addInUserMap(Request req) {
		Long userID = req.getUserid();
		UserMetrics oldUserMetrics = userIdVsUserMetrics.get(userID);
		if (oldUserMetrics == null) {
			UserMetrics newUserMetrics = new UserMetrics(userID, req.getOrgId());
			oldUserMetrics = userIdVsUserMetrics.putIfAbsent(userID, newUserMetrics);
			// A null result means this thread's instance was stored. Otherwise another thread won
			// the race, and its instance is used.
			if (oldUserMetrics == null) {
				oldUserMetrics = newUserMetrics;
			}
		}
		return oldUserMetrics;
	}

	private void modifyUrlData(Request request) {
		urlData.add(UrlConst.TOTAL_REQUESTS, 1L);
		boolean isSecurityFailure = request.isSecurityFailure();
		// A request adds to at most one of FAILED_REQUESTS and SECURITY_FAILED_REQUEST, because
		// security failures are excluded from the plain failure count.
		if (request.getISFailed() == Request.FAILED_STATUS && !isSecurityFailure) {
			urlData.add(UrlConst.FAILED_REQUESTS, 1L);
		}

		if (isSecurityFailure) {
			urlData.add(UrlConst.SECURITY_FAILED_REQUEST, 1L);
		} 

		// Adding 0 leaves the slot unchanged, so this counts only requests with issues.
		urlData.add(UrlConst.TOTAL_REQUESTS_WITH_ISSUES, request.hasIssue() ? 1L : 0L);
		urlData.add(UrlConst.RX, request.getRx());
		urlData.add(UrlConst.TX, request.getTx());
		urlData.add(UrlConst.RESPONSE_TIME, request.getDuration());
		urlData.add(UrlConst.CPU_TIME, request.getCpuTime());
		urlData.add(UrlConst.MEMORY_ALLOCATED, request.getMemoryAllocated());

	}

	private void modifyHistogramMap(Request req) {
		long newResponseTime = req.getDuration();
		// Integer division buckets the duration, e.g. 345 goes to window 3 and 99 to window 0.
		short timeWindow = (short) (newResponseTime / 100L);
		LongAdder oldOccurances = histogramMap.get(timeWindow);
		if (oldOccurances == null) {
			LongAdder newOccurances = new LongAdder();
			oldOccurances = histogramMap.putIfAbsent(timeWindow, newOccurances);
			oldOccurances = oldOccurances == null ? newOccurances : oldOccurances;
		}
		oldOccurances.add(1L);
	}

	private StatsArray addInDestStatsMap(Destination dest) {
		StatsArray oldArray = destStats.get(dest);
		if (oldArray == null) {
			StatsArray newArray = new StatsArray(0, 7, 2);
			oldArray = destStats.putIfAbsent(dest, newArray);
			oldArray = oldArray == null ? newArray : oldArray;
		}
		return oldArray;
	}

	private void modifyDestData(StatsArray array, Call call, boolean newDest) {
		// Only adds to the request count when the caller flags the destination as new, so a
		// request making several calls to one destination is counted once there.
		if(newDest) {
			array.add(DestConst.TOTAL_REQUESTS, 1L);
		}
		array.add(DestConst.TOTAL_CALLS, 1L);
		if (call.getISFailed() == 1) {
			array.add(DestConst.FAILED_CALLS, 1L);
		}
		array.add(DestConst.RX, call.getRx());
		array.add(DestConst.TX, call.getTx());
		array.add(DestConst.CALL_RESPONSE_TIME, call.getDuration());
	}
	
	private void modifyConnectionCallData(StatsArray array, Call call) {
		array.add(DestConst.TOTAL_CONNECTION_CALLS, 1L);
		if (call.getISFailed() == 1) {
			array.add(DestConst.FAILED_CONNECTION_CALLS, 1L);
		}
		array.add(DestConst.CONNECTION_CALL_RESPONSE_TIME, call.getDuration());
	}
	
	// Summary slots: 3 = rx, 4 = tx, 5 = response time, 6 = occurrences, 7 = failures
	private void modifyDestDataBeforeSecurityFilter(StatsArray array, ArrayWrapper arrayWrapper) {	
		// Each summary entry counts as one request. Following the slot layout above, a summary
		// with slot 6 = 4 and slot 7 = 1 adds 4 calls and 1 failed call.
		array.add(DestConst.TOTAL_REQUESTS, 1L);	
		array.add(DestConst.TOTAL_CALLS, arrayWrapper.get(6));
		array.add(DestConst.FAILED_CALLS, arrayWrapper.get(7));
		array.add(DestConst.RX, arrayWrapper.get(3));
		array.add(DestConst.TX, arrayWrapper.get(4));
		array.add(DestConst.CALL_RESPONSE_TIME, arrayWrapper.get(5));
	}
	
	private void modifyConnectionCallsDataBeforeSecurityFilter(StatsArray array, ArrayWrapper arrayWrapper) {
		array.add(DestConst.TOTAL_CONNECTION_CALLS, arrayWrapper.get(6));
		array.add(DestConst.FAILED_CONNECTION_CALLS, arrayWrapper.get(7));
		array.add(DestConst.CONNECTION_CALL_RESPONSE_TIME, arrayWrapper.get(5));
	}

	/**
	 * Slot indices into a destination's StatsArray.
	 */
	public static class DestConst{
		static final Integer TOTAL_REQUESTS                   = 0;
		static final Integer TOTAL_CALLS                      = 1;
		static final Integer TOTAL_CONNECTION_CALLS           = 2;
		static final Integer FAILED_CALLS                     = 3;
		static final Integer FAILED_CONNECTION_CALLS          = 4;
		static final Integer RX                               = 5;
		static final Integer TX                               = 6;
		static final Integer CALL_RESPONSE_TIME               = 7;
		static final Integer CONNECTION_CALL_RESPONSE_TIME    = 8;
	}
	
	/**
	 * Slot indices into a StatsArray, shared by URL totals here and per-user totals in
	 * UserMetrics.
	 */
	static class UrlConst{
		static final Integer TOTAL_REQUESTS                 = 0;
		static final Integer FAILED_REQUESTS                = 1;
		static final Integer SECURITY_FAILED_REQUEST        = 2;
		static final Integer TOTAL_REQUESTS_WITH_ISSUES     = 3;
		static final Integer RX                             = 4;
		static final Integer TX                             = 5;
		static final Integer RESPONSE_TIME                  = 6;
		static final Integer CPU_TIME                       = 7;	
		static final Integer MEMORY_ALLOCATED               = 8;
	}

	/**
	 * Layout: url, group name, request type and source IP, then the URL counters. Next come a
	 * histogram count followed by window/count pairs, a destination count followed by id/counters
	 * pairs, and a user count followed by user records. Counts and histogram values are cast to
	 * short. destVsId.get is unboxed, so a destination missing from destVsId throws
	 * NullPointerException.
	 */
	public void writeToStream(DataOutputStream dout, HashMap<Destination, Short> destVsId, ServerMetrics.UrlKey urlKey) throws IOException {
		dout.writeUTF(url);
		dout.writeUTF(urlKey.getUrlGroupName());
		dout.writeInt(urlKey.getReqType());
		dout.writeUTF(sourceIp);
		urlData.writeToStream(dout);
		short count = (short) histogramMap.mappingCount();
		dout.writeShort(count);
		for (Short s : histogramMap.keySet()) {
			short index = s.shortValue();
			dout.writeShort(index);
			short value = (short) histogramMap.get(index).longValue();
			dout.writeShort(value);
		}
		short destStatsCount = (short) destStats.mappingCount();
		dout.writeShort(destStatsCount);
		for (Destination dest : destStats.keySet()) {
			dout.writeShort(destVsId.get(dest));
			destStats.get(dest).writeToStream(dout);
		}
		short userCount = (short) userIdVsUserMetrics.mappingCount();
		dout.writeShort(userCount);
		for (Long userId : userIdVsUserMetrics.keySet()) {
			userIdVsUserMetrics.get(userId).writeToStream(dout);
		}

	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Returns a live view of the destination keys, so it reflects destinations added later.
	 */
	public ConcurrentHashMap.KeySetView<Destination, StatsArray> getDestinations() {
		return destStats.keySet();
	}
}
