package com.zoho.log360.casb.crps.http;

import io.netty.util.AsciiString;

public class ExtendedHttpHeaderNames {

	private ExtendedHttpHeaderNames() {

	}

	public static final AsciiString REFRESH = AsciiString.cached("refresh");
	public static final AsciiString LINK = AsciiString.cached("link");
	public static final AsciiString CONTENT_SECURITY_POLICY_REPORT_ONLY = AsciiString.cached("content-security-policy-report-only");
	public static final AsciiString SEC_CH_UA_PLATFORM = AsciiString.cached("sec-ch-ua-platform");
	public static final AsciiString X_FORWARDED_HOST = AsciiString.cached("x-forwarded-host");
	public static final AsciiString X_FORWARDED_USER_AGENT = AsciiString.cached("x-forwarded-user-agent");
	public static final AsciiString X_FORWARDED_FOR = AsciiString.cached("x-forwarded-for");
	public static final AsciiString ZRP_REMOVE_CREDENTIALS = AsciiString.cached("zrp-remove-credentials");
	public static final AsciiString ZRP_REQUEST_BLOCKED = AsciiString.cached("zrp-blocked-req");
	public static final AsciiString REPORT_TO = AsciiString.cached("report-to");
	public static final AsciiString X_FORWARDED_PORT = AsciiString.cached("x-forwarded-port");
	public static final AsciiString X_FORWARDED_SCHEME = AsciiString.cached("x-forwarded-scheme");
	public static final AsciiString X_CUSTOM_ACCEPT = AsciiString.cached("x-custom-accept");

}
