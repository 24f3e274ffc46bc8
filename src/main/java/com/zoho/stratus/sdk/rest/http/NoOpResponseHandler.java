/*
 * Response handler that ignores the response, always returns null and reports that the connection
 * need not stay open.
 */
package com.zoho.stratus.sdk.rest.http;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.http.HttpResponseHandler;
import com.zoho.stratus.sdk.utils.Attributes;

/**
 * No-op impl of {@link HttpResponseHandler}
 */
class NoOpResponseHandler<T> implements HttpResponseHandler<T> {
	@Override
	public T handle(Response response, Attributes executionAttributes) {
		return null;
	}

	@Override
	public boolean needsConnectionLeftOpen() {
		return false;
	}
}
