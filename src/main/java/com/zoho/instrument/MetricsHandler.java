package com.zoho.instrument;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-URL metrics of the completed requests and their calls.
 */
public class MetricsHandler {

	private static final ConcurrentHashMap<ServerMetrics.UrlKey, URLMetrics> urlVsMetrics = new ConcurrentHashMap<>();

	private static URLMetrics getURLMetrics(Request req, String url) {
		ServerMetrics.UrlKey key = new ServerMetrics.UrlKey(url, req.getUrlGroupName(), req.getRequestType());
		return urlVsMetrics.computeIfAbsent(key, k -> new URLMetrics(url, ""));
	}

	/** The request's totals, histogram and user metrics under its URL. */
	static void onReqComplete(Request req, String url) {
		if (!req.sendURLMetrics) {
			return;
		}
		URLMetrics metrics = getURLMetrics(req, url);
		metrics.modifyUrlParameters(req);
		metrics.modifyUserParameters(req);
	}

	/** A call counted under its destination in the request's URL. */
	static void onCallComplete(Request req, Call call, Destination destination, boolean isNewDest) {
		if (req.getURL() == null) {
			return;
		}
		getURLMetrics(req, req.getURL()).modifyDestParameters(call, destination, isNewDest);
	}

	/** The calls made before the request crossed the security filter, counted from its destination summary. */
	static void addURLStatsForCallsBeforeSecurityFilter(Request req, String url) {
		if (url == null) {
			return;
		}
		getURLMetrics(req, url).modifyDestParametersBeforeSecurityFilter(req.getCallSummary().getDestinationSummary());
	}
}
