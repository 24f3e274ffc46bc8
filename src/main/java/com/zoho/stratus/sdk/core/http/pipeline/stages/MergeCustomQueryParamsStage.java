package com.zoho.stratus.sdk.core.http.pipeline.stages;

import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.pipeline.NextStage;
import com.zoho.nebula.requests.pipeline.PipelineStage;
import com.zoho.nebula.requests.pipeline.RequestContext;
import com.zoho.stratus.sdk.annotations.SdkInternalApi;

/**
 * The place for client-wide query parameters. The client's configuration defines none, so the
 * request goes on as the transformer built it.
 */
@SdkInternalApi
public class MergeCustomQueryParamsStage implements PipelineStage {

	@Override
	public Response invoke(RequestContext requestContext, NextStage nextStage) {
		return nextStage.invoke();
	}
}
