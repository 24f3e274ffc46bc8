/*
 * Pipeline stage that adds the client's additional headers to the request in place before passing
 * control on. It always calls the next stage and returns its response untouched.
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

import java.util.List;
import java.util.Map;

/**
 * Adds the client's ADDITIONAL_HTTP_HEADERS to the request; a header the request already has is
 * left as it is.
 */
@SdkInternalApi
public class MergeCustomHeadersStage implements PipelineStage {

	private final Configuration configuration;

	public MergeCustomHeadersStage(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	public Response invoke(RequestContext requestContext, NextStage nextStage) {
		Request request = requestContext.getRequest();
		// Null when the client sets no such option, and the request then passes through unchanged.
		Map<String, List<String>> headers = configuration.option(SdkOption.ADDITIONAL_HTTP_HEADERS);
		if (headers != null) {
			headers.forEach((name, values) -> {
				// The check is per header name. If the request already has name X, none of the
				// configured values for X are added; otherwise all of X's values are appended in
				// list order.
				if (request.firstMatchingHeader(name).isEmpty()) {
					values.forEach(value -> request.appendHeader(name, value));
				}
			});
		}
		return nextStage.invoke();
	}
}
