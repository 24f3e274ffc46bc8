/*
 * String constants for request field names and bare header names.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher;

public class RequestKeys {

	
	/**
	 * Each request_headers_ constant is REQUEST_HEADERS_ followed by the matching bare header,
	 * e.g. REQUEST_HEADERS_ + CONTENT_TYPE equals "request_headers_content-type".
	 */
	public static final String 
	WS_HOST = "ws_host", 
	REQUEST_URI = "request_uri", 
	REQUEST_METHOD = "request_method", 
	REQUEST_PROTOCOL_VERSION = "request_protocolversion", 
	RESPONSE_STATUS_CODE = "response_status_code", 
	REQUEST_HEADERS_CONTENT_TYPE = "request_headers_content-type",
	REQUEST_HEADERS_CONTENT_DISPOSITION = "request_headers_content-disposition",
	REQUEST_HEADERS_CONTENT_RANGE = "request_headers_content-range",
	REQUEST_HEADERS_REFERER = "request_headers_referer",

	HOST = "host",
	CONTENT_TYPE = "content-type",
	CONTENT_DISPOSITION = "content-disposition",
	CONTENT_RANGE = "content-range",
	REFERER = "referer",
	REQUEST_HEADERS_ = "request_headers_";
	
	public static final CharSequence EMPTY_STRING = "";
}
