/*
 * Declares the entry points that send an SdkRequest through execution: one returns the raw HTTP
 * Response, one hands the response to a JSON handler, and one hands it to a response transformer.
 * Implementations can also be closed.
 */
package com.zoho.stratus.sdk.rest.http;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.JsonPojo;
import com.zoho.stratus.sdk.core.ResponseTransformer;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.SdkResponse;
import com.zoho.stratus.sdk.core.http.HttpResponseHandler;
import com.zoho.stratus.sdk.utils.UncheckedAutoCloseable;

public interface ExecutionHandler extends UncheckedAutoCloseable {

	<Request extends SdkRequest> Response execute(ExecutionParams<Request> executionParams);

	<In extends SdkRequest, Out extends JsonPojo> Out execute(ExecutionParams<In> executionParams, HttpResponseHandler<Out> jsonHandler);

	<In extends SdkRequest, Out extends SdkResponse> Out execute(ExecutionParams<In> executionParams, ResponseTransformer<Out> responseTransformer);
}
