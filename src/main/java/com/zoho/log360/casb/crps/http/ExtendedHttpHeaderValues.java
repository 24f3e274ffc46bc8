package com.zoho.log360.casb.crps.http;

import io.netty.util.AsciiString;

public class ExtendedHttpHeaderValues {
	
	private ExtendedHttpHeaderValues() {

	}

	public static final AsciiString TEXT_JAVASCRIPT = AsciiString.cached("text/javascript");
	public static final AsciiString APPLICATION_JAVASCRIPT = AsciiString.cached("application/javascript");
	public static final AsciiString APPLICATION_X_JAVASCRIPT = AsciiString.cached("application/x-javascript");
	public static final AsciiString APPLICATION_JSON = AsciiString.cached("application/json");
	public static final AsciiString REQUEST_BLOCKED = AsciiString.cached("request_blocked");
	
}
