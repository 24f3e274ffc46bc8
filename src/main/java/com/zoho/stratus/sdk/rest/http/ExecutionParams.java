/*
 * Mutable, fluent holder for everything one execute call needs: the input SdkRequest, the
 * transformer that marshals it, an operation name used in error messages, a body, an error handler
 * and execution attributes. Each with* method sets a field and returns this so calls chain.
 * Attributes go into a single instance created with the params, and executionAttributes returns
 * that instance for ExecutionHandlerImpl to merge with the request's overrides.
 */
package com.zoho.stratus.sdk.rest.http;

import com.zoho.stratus.sdk.annotations.NotThreadSafe;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.http.HttpResponseHandler;
import com.zoho.stratus.sdk.core.http.RequestBody;
import com.zoho.stratus.sdk.utils.Attribute;
import com.zoho.stratus.sdk.utils.Attributes;

/**
 * Contains parameters required in order to execute a request.
 */
@NotThreadSafe
public final class ExecutionParams<InputT extends SdkRequest> {

	/**
	 * Created once per params object; putExecutionAttribute and withExecutionAttributes both
	 * operate on this instance, and executionAttributes returns it directly.
	 */
	private final Attributes attributes = new Attributes();

	/**
	 * Must be set before execution, since the handler reads its override configuration and passes
	 * it to the interceptors.
	 */
	private InputT input;
	private RequestBody requestBody;
	private RequestTransformer<InputT> requestTransformer;
	private HttpResponseHandler<? extends SdkException> errorResponseHandler;
	/**
	 * Used as the prefix of SdkLocalException messages when a response cannot be transformed.
	 */
	private String operationName;

	public InputT getInput() {
		return input;
	}

	public ExecutionParams<InputT> withInput(InputT input) {
		this.input = input;
		return this;
	}

	public RequestBody getRequestBody() {
		return requestBody;
	}

	public ExecutionParams<InputT> withRequestBody(RequestBody requestBody) {
		this.requestBody = requestBody;
		return this;
	}

	public HttpResponseHandler<? extends SdkException> getErrorResponseHandler() {
		return errorResponseHandler;
	}

	public ExecutionParams<InputT> withErrorResponseHandler(HttpResponseHandler<? extends SdkException> errorResponseHandler) {
		this.errorResponseHandler = errorResponseHandler;
		return this;
	}

	public RequestTransformer<InputT> getRequestTransformer() {
		return requestTransformer;
	}

	/**
	 * This transformer is what finalizeRequest calls to build the HTTP request from the input.
	 */
	public ExecutionParams<InputT> withRequestTransformer(RequestTransformer<InputT> builder) {
		this.requestTransformer = builder;
		return this;
	}

	public String getOperationName() {
		return operationName;
	}

	public ExecutionParams<InputT> withOperationName(String operationName) {
		this.operationName = operationName;
		return this;
	}

	public <T> ExecutionParams<InputT> putExecutionAttribute(Attribute<T> attribute, T value) {
		this.attributes.putAttribute(attribute, value);
		return this;
	}

	public ExecutionParams<InputT> withExecutionAttributes(Attributes attributes) {
		this.attributes.merge(attributes);
		return this;
	}

	public Attributes executionAttributes() {
		return this.attributes;
	}
}
