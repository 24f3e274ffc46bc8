/*
 * Runs an SdkRequest through the interceptor hooks and then the dispatch pipeline. Each public
 * execute merges per-request override attributes, sets the attempt counter, builds an
 * ExecutionContext and calls doExecute. The JSON and transformer variants then convert the
 * Response and wrap any IOException in SdkLocalException. doExecute fires the hooks in a fixed
 * order: beforeExecution, modifyRequest, beforeMarshalling, marshalling to HTTP, afterMarshalling,
 * then modifyHttpRequestAndHttpContent. Each modified InterceptorContext is written back into the
 * ExecutionContext, the state shared between steps, and the finished HTTP request goes to
 * RequestDispatcher.
 */
package com.zoho.stratus.sdk.rest.http;

import com.zoho.nebula.requests.RequestBodyContent;
import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.JsonPojo;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.ResponseTransformer;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.SdkResponse;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.ExecutionContext;
import com.zoho.stratus.sdk.core.http.HttpResponseHandler;
import com.zoho.stratus.sdk.core.http.RequestBody;
import com.zoho.stratus.sdk.core.http.interceptor.CoreInterceptorAttribute;
import com.zoho.stratus.sdk.core.http.interceptor.Interceptor;
import com.zoho.stratus.sdk.core.http.interceptor.InterceptorChain;
import com.zoho.stratus.sdk.core.http.interceptor.InterceptorContext;
import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.utils.Attributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ExecutionHandlerImpl implements ExecutionHandler {

	/**
	 * Resolved client options; it supplies the interceptor list and default signer, and the same
	 * object is given to the dispatcher.
	 */
	private final Configuration configuration;

	private final RequestDispatcher requestDispatcher;

	public ExecutionHandlerImpl(Configuration configuration) {
		this.configuration = configuration;
		// Built from the same configuration, so the pipeline stages resolve options such as the
		// HTTP client from the same source as this handler.
		this.requestDispatcher = new RequestDispatcher(configuration);
	}

	@Override
	public <I extends SdkRequest> Response execute(ExecutionParams<I> executionParams) {
		// The order matters: overrides are merged first, so the attempt counter set next lands in
		// the merged attribute set that the context and the response handler both receive.
		Attributes overrideAttributes = addExecutionAttributeOverrides(executionParams);
		Attributes executionAttributes = addInitialExecutionAttributes(overrideAttributes);
		ExecutionContext executionContext = createExecutionContext(executionParams, executionAttributes);
		return doExecute(executionParams, executionContext);
	}

	@Override
	public <I extends SdkRequest, O extends JsonPojo> O execute(ExecutionParams<I> executionParams,
			HttpResponseHandler<O> responseHandler) {

		Attributes overrideAttributes = addExecutionAttributeOverrides(executionParams);
		Attributes executionAttributes = addInitialExecutionAttributes(overrideAttributes);
		ExecutionContext executionContext = createExecutionContext(executionParams, executionAttributes);
		Response response = doExecute(executionParams, executionContext);
		try {
			// The response handler receives the same executionAttributes passed into the context,
			// including the attempt counter and any request overrides.
			return responseHandler.handle(response, executionAttributes);
		} catch (IOException e) {
			// The operation name prefixes the message, so a failed parse names the call it came
			// from.
			throw SdkLocalException.create(executionParams.getOperationName() + ": unable to transform JSON response", e);
		}
	}

	@Override
	public <I extends SdkRequest, O extends SdkResponse> O execute(ExecutionParams<I> executionParams,
			ResponseTransformer<O> responseTransformer) {
		Attributes overrideAttributes = addExecutionAttributeOverrides(executionParams);
		Attributes executionAttributes = addInitialExecutionAttributes(overrideAttributes);
		ExecutionContext executionContext = createExecutionContext(executionParams, executionAttributes);
		Response response = doExecute(executionParams, executionContext);

		try {
			return responseTransformer.transform(response);
		} catch (IOException e) {
			throw SdkLocalException.create(executionParams.getOperationName() + ": unable to transform response", e);
		}
	}

	@Override
	public void close() {
		// Holds no resources of its own; the dispatcher and configuration are left open here.
		return;
	}

	private <I extends SdkRequest> Response doExecute(ExecutionParams<I> executionParams, ExecutionContext executionContext) {

		// Finalize SdkRequest
		SdkRequest request = finalizeSdkRequest(executionContext).request();

		// Unchecked cast, so any request returned by modifyRequest interceptors is assumed to
		// still be of the input type the transformer expects.
		I inputT = (I) request;

		InterceptorContext sdkHttpFullRequestContext = finalizeRequest(executionParams, executionContext, inputT, configuration);

		com.zoho.nebula.requests.Request marshalled = sdkHttpFullRequestContext.httpRequest();

		Optional<RequestBody> requestBody = sdkHttpFullRequestContext.requestBody();
		// Re-attaches the body held in the interceptor context, so a body replaced by
		// modifyHttpRequestAndHttpContent is the one that is sent.
		if (requestBody.isPresent()) {
			marshalled = marshalled.requestBody(requestBody.get().requestBodyContent());
		}

		// The modified SdkRequest travels with the HTTP request so pipeline stages can reach it
		// through the execution context.
		return invoke(marshalled, inputT, executionContext);
	}

	private Response invoke(com.zoho.nebula.requests.Request request, SdkRequest originalRequest,
			ExecutionContext executionContext) {
		return requestDispatcher.requestExecutionBuilder().request(request).originalRequest(originalRequest).executionContext(executionContext).execute();
	}

	static InterceptorContext finalizeSdkRequest(ExecutionContext executionContext) {

		// Run 'beforeExecution' interceptors
		runBeforeExecutionInterceptors(executionContext);

		// Run 'modifyRequest' interceptors that augment the request
		return runModifyRequestInterceptors(executionContext);
	}

	/**
	 * Marshalling sits between the before and after hooks, and the HTTP request must be stored in
	 * the context before afterMarshalling runs so those interceptors can see it.
	 */
	static <InputT extends SdkRequest> InterceptorContext finalizeRequest(ExecutionParams<InputT> executionParams, ExecutionContext executionContext, InputT inputT, Configuration resolvedConfiguration) {

		// Run 'beforeMarshalling' interceptors
		runBeforeMarshallingInterceptors(executionContext);

		// The transformer set on ExecutionParams turns the finalized SdkRequest into the HTTP
		// request; it must have been set, or this call fails.
		com.zoho.nebula.requests.Request request = executionParams.getRequestTransformer().transform(inputT);

		addHttpRequest(executionContext, request);

		// Run 'afterMarshalling' interceptors
		runAfterMarshallingInterceptors(executionContext);

		// Run 'modifyHttpRequestAndHttpContent' interceptors that augment HTTP request and HTTP content.
		return runModifyHttpRequestAndHttpContentInterceptors(executionContext);
	}

	/**
	 * Stores the marshalled request in a copied InterceptorContext, adding a RequestBody wrapper
	 * only when the request carries content, then installs the copy as the current context.
	 */
	private static void addHttpRequest(ExecutionContext executionContext, com.zoho.nebula.requests.Request request) {
		InterceptorContext interceptorContext = executionContext.interceptorContext();
		Optional<RequestBodyContent> requestBodyContent = request.requestBody();
		if (requestBodyContent.isPresent()) {
			interceptorContext = interceptorContext.copy(b -> b.httpRequest(request).requestBody(getBody(request)));
		} else {
			interceptorContext = interceptorContext.copy(b -> b.httpRequest(request));
		}
		executionContext.interceptorContext(interceptorContext);
	}

	private static RequestBody getBody(com.zoho.nebula.requests.Request request) {
		Optional<RequestBodyContent> requestBodyContent = request.requestBody();
		if (requestBodyContent.isPresent()) {
			// Missing headers fall back to a zero length and an empty type; a non-numeric
			// Content-Length makes Long.parseLong throw NumberFormatException.
			long contentLength = Long.parseLong(request.firstMatchingHeader("Content-Length").orElse("0"));
			String contentType = request.firstMatchingHeader("Content-Type").orElse("");
			return RequestBody.fromRequestBodyContent(requestBodyContent.get(), contentLength, contentType);
		}
		// Only reached when there is no body; addHttpRequest calls this only after checking that a
		// body is present.
		return null;
	}

	private static void runAfterMarshallingInterceptors(ExecutionContext executionContext) {
		executionContext.interceptorChain().afterMarshalling(executionContext.interceptorContext(),
				executionContext.executionAttributes());
	}

	/**
	 * Interceptors here may rewrite both the HTTP request and its body; the result is stored back
	 * so doExecute reads the rewritten values.
	 */
	private static InterceptorContext runModifyHttpRequestAndHttpContentInterceptors(ExecutionContext executionContext) {
		InterceptorContext interceptorContext = executionContext.interceptorChain().modifyHttpRequestAndHttpContent(
				executionContext.interceptorContext(), executionContext.executionAttributes());
		// Enforce the invariant by overwriting our previous request reference.
		executionContext.interceptorContext(interceptorContext);
		return interceptorContext;
	}

	private static void runBeforeExecutionInterceptors(ExecutionContext executionContext) {
		executionContext.interceptorChain().beforeExecution(executionContext.interceptorContext(),
				executionContext.executionAttributes());
	}

	/**
	 * The returned context may hold a different SdkRequest, which doExecute then marshals.
	 */
	private static InterceptorContext runModifyRequestInterceptors(ExecutionContext executionContext) {
		InterceptorContext interceptorContext = executionContext.interceptorChain().modifyRequest(
				executionContext.interceptorContext(), executionContext.executionAttributes());
		// Enforce the invariant by overwriting our previous request reference.
		executionContext.interceptorContext(interceptorContext);
		return interceptorContext;
	}

	private static void runBeforeMarshallingInterceptors(ExecutionContext executionContext) {
		executionContext.interceptorChain().beforeMarshalling(executionContext.interceptorContext(),
				executionContext.executionAttributes());
	}

	/**
	 * When the input request carries override configuration, its attributes are merged with the
	 * ones on ExecutionParams; otherwise the params' attributes are used as they are. The input
	 * must be set, as overrideConfiguration is called on it.
	 */
	protected <In extends SdkRequest> Attributes addExecutionAttributeOverrides(ExecutionParams<In> executionParams) {
		SdkRequest originalRequest = executionParams.getInput();
		Attributes executionAttributes = executionParams.executionAttributes();
		Optional<? extends RequestOverrideConfiguration> requestOverrideConfiguration = originalRequest.overrideConfiguration();
		if (requestOverrideConfiguration.isPresent()) {
			executionAttributes = requestOverrideConfiguration.get().attributes().merge(executionAttributes);
		}

		return executionAttributes;
	}

	protected <I extends SdkRequest> ExecutionContext createExecutionContext(ExecutionParams<I> params,
			Attributes executionAttributes) {
		SdkRequest originalRequest = params.getInput();

		// Interceptors come from the client configuration, so every request handled by this
		// instance shares one list.
		final List<Interceptor> interceptors = configuration.option(SdkOption.EXECUTION_INTERCEPTORS);

		// A missing interceptor option becomes an empty chain, so every hook call still works and
		// simply does nothing.
		InterceptorChain interceptorChain = new InterceptorChain(interceptors == null ? new ArrayList<>(): interceptors);

		// The initial InterceptorContext holds only the original SdkRequest; the HTTP request and
		// body are added later by addHttpRequest.
		return ExecutionContext.builder().interceptorChain(interceptorChain).interceptorContext(InterceptorContext
				.builder().request(originalRequest).build()).executionAttributes(executionAttributes)
				.signer(requestSpecificSignerIfPresent(originalRequest)).build();
	}

	/**
	 * A signer on the request's override configuration takes precedence; without one, the
	 * client-wide SIGNER option is used.
	 */
	private Signer requestSpecificSignerIfPresent(SdkRequest originalRequest) {
		Optional<? extends RequestOverrideConfiguration> overrideConfiguration = originalRequest.overrideConfiguration();
		if (overrideConfiguration.isPresent() && overrideConfiguration.get().signer().isPresent()) {
			return overrideConfiguration.get().signer().get();
		}
		return configuration.option(SdkOption.SIGNER);
	}

	static Attributes addInitialExecutionAttributes(Attributes executionAttributes) {
		// Starts the attempt counter at 1 for the first try, before any pipeline stage runs.
		return executionAttributes.putAttribute(CoreInterceptorAttribute.EXECUTION_ATTEMPT, 1);
	}
}
