package com.zoho.instrument;

/**
 * A call inside the application itself: recorded in the request, not counted as a remote call.
 */
public class APPCall extends Call {

	public APPCall() {
		setCallType(ObjectMapper.getCodeForClass(APPCall.class));
	}
}
