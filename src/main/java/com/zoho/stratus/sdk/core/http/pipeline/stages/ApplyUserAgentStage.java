/*
 * Pipeline stage that sets the user-agent header on every request from the USER_AGENT option of
 * the configuration given at construction, then passes control to the next stage.
 */
package com.zoho.stratus.sdk.core.http.pipeline.stages;

import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.pipeline.NextStage;
import com.zoho.nebula.requests.pipeline.PipelineStage;
import com.zoho.nebula.requests.pipeline.RequestContext;
import com.zoho.stratus.sdk.annotations.SdkInternalApi;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;

@SdkInternalApi
public class ApplyUserAgentStage implements PipelineStage {

	private final Configuration configuration;
	
	public ApplyUserAgentStage(Configuration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public Response invoke(RequestContext requestExecutionContext, NextStage nextStage) {
		Request request = requestExecutionContext.getRequest();
		
		// The option is looked up on each invocation rather than cached in a field, so the header
		// carries whatever the configuration holds at call time.
		String userAgent = this.configuration.option(SdkOption.USER_AGENT);
		request.putHeader("user-agent", userAgent);
		
		return nextStage.invoke(); 
	}

}
