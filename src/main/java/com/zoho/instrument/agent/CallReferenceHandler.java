package com.zoho.instrument.agent;

import com.zoho.instrument.Request;

/**
 * The request running on each thread: set when the request's method is entered, removed when the
 * request completes.
 */
public class CallReferenceHandler {

	private static final ThreadLocal<Request> currentRequest = new ThreadLocal<>();

	public static void setRequest(Request request) {
		currentRequest.set(request);
	}

	public static Request getRequest() {
		return currentRequest.get();
	}

	public static void removeThreadLocal() {
		currentRequest.remove();
	}
}
