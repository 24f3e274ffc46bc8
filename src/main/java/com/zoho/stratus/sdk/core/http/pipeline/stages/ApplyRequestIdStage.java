/*
 * Pipeline stage that stamps each outgoing request with a newly generated random id in a custom
 * header, logs that id at debug level, and then hands control to the next stage.
 */
package com.zoho.stratus.sdk.core.http.pipeline.stages;

import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.pipeline.NextStage;
import com.zoho.nebula.requests.pipeline.PipelineStage;
import com.zoho.nebula.requests.pipeline.RequestContext;
import com.zoho.stratus.sdk.annotations.SdkInternalApi;
import com.zoho.stratus.sdk.core.http.InterruptMonitor;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.utils.Juid;

@SdkInternalApi
public class ApplyRequestIdStage implements PipelineStage {

	private static final SdkLogger LOGGER = SdkLogger.loggerFor(ApplyRequestIdStage.class);
	
	private static final String HEADER_SDK_REQUEST_ID = "stratus-java-sdk-request-id";
	
	@Override
	public Response invoke(RequestContext requestContext, NextStage nextStage) {
		Request request = requestContext.getRequest();
		// The interrupt check comes before the id is generated and the header is set.
		InterruptMonitor.checkInterrupted();
		// A fresh id is drawn on every invocation rather than once per stage instance.
		String reqId = Juid.random();

		// The message is passed as a lambda, so its formatting is left to the logger.
		LOGGER.debug(() -> String.format("client request id %s", reqId));
		request.putHeader(HEADER_SDK_REQUEST_ID, reqId);
		
		return nextStage.invoke();
	}
}
