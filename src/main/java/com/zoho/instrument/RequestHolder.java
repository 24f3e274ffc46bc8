package com.zoho.instrument;

import com.zoho.instrument.memorymapping.DMRequestTracing;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Completed requests on their way to the collector, and the dump of the requests in flight.
 */
public class RequestHolder {

	private static Logger logger = Logger.getLogger(RequestHolder.class.getName());

	/** Issues that are sent even for an incomplete request. */
	public static final Set<Integer> incompleteReqIssues = ConcurrentHashMap.newKeySet();

	private static final MetricHolder requests = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);

	/** A request that crossed a threshold, or failed, goes to the collector. */
	static void add(Request req) {
		if (req.markedToSend || req.getIsRequestEligibleToSend() || req.hasCallFailure()) {
			requests.addMetrics(req);
		}
	}

	public static void writeDataToFile(String path) {
		DMRequestTracing tracing = DMRequestTracing.get("MemMap");
		if (tracing == null) {
			return;
		}
		try {
			File parent = new File(path).getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			tracing.writeTo(path);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while writing the requests in flight to " + path, e);
		}
	}
}
