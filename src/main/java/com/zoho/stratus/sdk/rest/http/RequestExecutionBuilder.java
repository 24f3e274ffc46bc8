package com.zoho.stratus.sdk.rest.http;

import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.http.ExecutionContext;

/**
 * Collects the inputs of one request and sends it through the pipeline. Set all three inputs
 * before calling execute().
 */
public interface RequestExecutionBuilder {

	/**
	 * Request to send to the server. Required.
	 */
	RequestExecutionBuilder request(Request request);

	/**
	 * Modeled request object that request was marshalled from. Required.
	 */
	RequestExecutionBuilder originalRequest(SdkRequest originalRequest);

	/**
	 * Execution context for this request. Contains metadata used during
	 * request execution. Required.
	 */
	RequestExecutionBuilder executionContext(ExecutionContext executionContext);

	/**
	 * @return HTTP response returned from pipeline.
	 */
	Response execute();
}
