package com.zoho.stratus.sdk.rest.http;

import com.zoho.stratus.sdk.annotations.SdkInternalApi;
import com.zoho.stratus.sdk.annotations.ThreadSafe;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.utils.UncheckedAutoCloseable;

/**
 * Facade to simplify dispatching requests to the execution pipeline.
 */
@ThreadSafe
@SdkInternalApi
public final class RequestDispatcher implements UncheckedAutoCloseable {

	private final Configuration configuration;

	/**
	 * @param clientConfiguration
	 *            Resolved client configuration.
	 */
	public RequestDispatcher(Configuration clientConfiguration) {
		this.configuration = clientConfiguration;
	}

	/**
	 * @return Resolved configuration for clients that use this request dispatcher.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public void close() {
		// This closes the Configuration, which is shared with the ExecutionHandlerImpl that
		// created this dispatcher. Close it only when nothing else will execute with that
		// configuration.
		configuration.close();
	}

	/**
	 * Create a new request execution builder.
	 * 
	 * @return New request execution builder.
	 */
	public RequestExecutionBuilder requestExecutionBuilder() {
		// Each call returns a new builder, so concurrent executions never share builder state.
		return new RequestExecutionBuilderImpl(this);
	}
}
