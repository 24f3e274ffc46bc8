/*
 * Collects the HTTP request, the original SdkRequest and the execution context, then sends the
 * request through a newly built pipeline on the configured HTTP client. The stages run in a fixed
 * order: request id, user agent, custom headers, custom query parameters, signing, then retry. The
 * original request and context reach the stages through DataAttributes under the
 * SdkRequestExecutionContext class name. RequestDispatcher hands out a new builder on each call,
 * so the mutable fields serve a single request.
 */
package com.zoho.stratus.sdk.rest.http;

import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.pipeline.DataAttributes;
import com.zoho.nebula.requests.pipeline.PipelineStage;
import com.zoho.nebula.requests.pipeline.RequestPipeline;
import com.zoho.nebula.requests.pipeline.RequestPipelineBuilder;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.ExecutionContext;
import com.zoho.stratus.sdk.core.http.SdkRequestExecutionContext;
import com.zoho.stratus.sdk.core.http.pipeline.stages.ApplyRequestIdStage;
import com.zoho.stratus.sdk.core.http.pipeline.stages.ApplyUserAgentStage;
import com.zoho.stratus.sdk.core.http.pipeline.stages.MergeCustomHeadersStage;
import com.zoho.stratus.sdk.core.http.pipeline.stages.MergeCustomQueryParamsStage;
import com.zoho.stratus.sdk.core.http.pipeline.stages.RetryableStage;
import com.zoho.stratus.sdk.core.http.pipeline.stages.SigningStage;

class RequestExecutionBuilderImpl implements RequestExecutionBuilder {

	private final RequestDispatcher requestDispatcher;

	/**
	 * Set through the fluent setters and read by execute; none is checked beyond the null guard
	 * before the interceptor-context copy.
	 */
	private Request request;
	private SdkRequest originalRequest;
	private ExecutionContext executionContext;

	/**
	 * @param requestDispatcher Request dispatcher that owns this builder.
	 */
	public RequestExecutionBuilderImpl(RequestDispatcher requestDispatcher) {
		this.requestDispatcher = requestDispatcher;
	}

	public RequestExecutionBuilder request(Request request) {
		this.request = request;
		return this;
	}

	public RequestExecutionBuilder originalRequest(SdkRequest originalRequest) {
		this.originalRequest = originalRequest;
		return this;
	}

	public RequestExecutionBuilder executionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
		return this;
	}

	public Response execute() {

		// inject the HTTP request into the interceptor context
		if (request != null && this.executionContext != null) {
			// Copies the final HTTP request into the interceptor context so stages reading the
			// context see the request actually sent; skipped when either value is missing.
			executionContext.interceptorContext(executionContext.interceptorContext().copy(ib -> ib.httpRequest(request)));
		}

		try {
			Configuration configuration = requestDispatcher.getConfiguration();

			// A pipeline is built on each execute. Signing follows the header and query merges, so
			// those values are already on the request when SigningStage runs, and RetryableStage
			// comes last.
			RequestPipeline requestPipeline = new RequestPipelineBuilder().httpClient(configuration.option(SdkOption.HTTP_CLIENT)).stages(new PipelineStage[] {
					new ApplyRequestIdStage(),
					new ApplyUserAgentStage(configuration),
	                new MergeCustomHeadersStage(configuration),
					new MergeCustomQueryParamsStage(),
					new SigningStage(configuration),
					new RetryableStage(configuration)}).build();

			DataAttributes attributes = new DataAttributes();
			// Stages must look up the context under this same key, the fully qualified class name.
			attributes.put(SdkRequestExecutionContext.class.getName(), createRequestExecutionDependencies());
			return requestPipeline.send(request, attributes);

		} catch (RuntimeException e) {
			// Runtime exceptions propagate unchanged; only checked exceptions get wrapped below.
			throw e;
		} catch (Exception e) {
			// Wraps checked failures, such as I/O errors from the HTTP client, in
			// SdkLocalException with the original cause kept.
			throw SdkLocalException.builder().cause(e).build();
		}
	}

	private SdkRequestExecutionContext createRequestExecutionDependencies() {
		return SdkRequestExecutionContext.builder().originalRequest(originalRequest).executionContext(executionContext)
				.build();
	}
}
