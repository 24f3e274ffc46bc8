/*
 * Lists the hooks an interceptor can implement, one per stage described by the Context views, each
 * receiving a shared Attributes store alongside its view. Every method has a default, so an
 * implementation overrides only what it needs. Void hooks only observe, while the modify hooks
 * return a replacement value. Their defaults hand back the context's own value, so an interceptor
 * that overrides nothing changes nothing.
 */
package com.zoho.stratus.sdk.core.http.interceptor;

import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.SdkResponse;
import com.zoho.stratus.sdk.core.http.RequestBody;
import com.zoho.stratus.sdk.utils.Attributes;

import java.io.InputStream;
import java.util.Optional;

public interface Interceptor {

    default void beforeExecution(Context.BeforeExecution context, Attributes attributes) {
    }

    default SdkRequest modifyRequest(Context.ModifyRequest context, Attributes attributes) {
        return context.request();
    }

    default void beforeMarshalling(Context.BeforeMarshalling context, Attributes attributes) {
    }

    default void afterMarshalling(Context.AfterMarshalling context, Attributes attributes) {
    }

    /**
     * The HTTP request and its body are replaced through two separate hooks that see the same
     * ModifyHttpRequest view, so overriding one leaves the other at its default.
     */
    default Request modifyHttpRequest(Context.ModifyHttpRequest context, Attributes attributes) {
        return context.httpRequest();
    }

    default Optional<RequestBody> modifyHttpContent(Context.ModifyHttpRequest context, Attributes attributes) {
        return context.requestBody();
    }

    default Response modifyHttpResponse(Context.ModifyHttpResponse context, Attributes attributes) {
        return context.httpResponse();
    }

    default Optional<InputStream> modifyHttpResponseContent(Context.ModifyHttpResponse context, Attributes attributes) {
        return context.responseBody();
    }

    default void beforeUnmarshalling(Context.BeforeUnmarshalling context, Attributes attributes) {
    }

    default void afterUnmarshalling(Context.AfterUnmarshalling context, Attributes executionAttributes) {
    }

    default SdkResponse modifyResponse(Context.ModifyResponse context, Attributes executionAttributes) {
        return context.response();
    }

    default void afterExecution(Context.AfterExecution context, Attributes executionAttributes) {
    }

    /**
     * Returns the throwable to report in place of the original; the default passes
     * context.exception() through unchanged.
     */
    default Throwable modifyException(Context.FailedExecution context, Attributes executionAttributes) {
        return context.exception();
    }

    default void onExecutionFailure(Context.FailedExecution context, Attributes executionAttributes) {
    }

}
