/*
 * Pipeline stage that signs the outgoing request with the signer held in the SDK execution
 * context, then passes control to the next stage. The interceptor context's HTTP request is first
 * set to the current request, and is set again to the signed request when a signer is present.
 * With no signer, the request passes through unsigned.
 */
package com.zoho.stratus.sdk.core.http.pipeline.stages;

import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.pipeline.NextStage;
import com.zoho.nebula.requests.pipeline.PipelineStage;
import com.zoho.nebula.requests.pipeline.RequestContext;
import com.zoho.stratus.sdk.annotations.SdkInternalApi;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.http.ExecutionContext;
import com.zoho.stratus.sdk.core.http.InterruptMonitor;
import com.zoho.stratus.sdk.core.http.SdkRequestExecutionContext;
import com.zoho.stratus.sdk.core.http.interceptor.InterceptorContext;
import com.zoho.stratus.sdk.core.signer.Signer;

@SdkInternalApi
public class SigningStage implements PipelineStage {
	
	private final Configuration configuration;
	
	public SigningStage(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	public Response invoke(RequestContext requestContext, NextStage nextStage) {
		// The interrupt check happens before the execution context is fetched or any signing work
		// is done.
		InterruptMonitor.checkInterrupted();
		Request request = requestContext.getRequest();
		// The execution context must already be stored under this class name by an earlier part of
		// the pipeline.
		SdkRequestExecutionContext executionContext = requestContext
			.getContext(SdkRequestExecutionContext.class.getName())
			.get();
		
		this.signRequest(request, executionContext);
		
		return nextStage.invoke();
	}
	
	private Request signRequest(Request request, SdkRequestExecutionContext context) {
	    // Recorded before signing, so the interceptor context holds the current request even when
	    // no signer is configured.
	    updateInterceptorContext(request, context.executionContext());
	    Signer signer = context.signer();

	    if (shouldSign(signer)) {
	    	// The signer receives the execution attributes along with the request.
	    	Request signedRequest = signer.sign(request, context.executionAttributes());

	        updateInterceptorContext(signedRequest, context.executionContext());

	        return signedRequest;
	    }

	    return request;
	}
	
	private void updateInterceptorContext(Request request, ExecutionContext executionContext) {
	    // The interceptor context is replaced with a copy that carries the given request, and is
	    // not changed in place.
	    executionContext.interceptorContext(executionContext.interceptorContext()
	                                                        .copy(b -> b.httpRequest(request)));
	}
	
	/**
	 * A null signer is the only case in which signing is skipped.
	 */
	private boolean shouldSign(Signer signer) {
	    return signer != null;
	}
	
}
