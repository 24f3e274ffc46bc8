/*
 * Runs each lifecycle hook on every interceptor in list order. The observing hooks pass the same
 * context to each interceptor. The modifying hooks thread an immutable InterceptorContext through
 * the list, so each interceptor sees the result of those before it, and they return the final copy
 * for the caller to keep.
 */
package com.zoho.stratus.sdk.core.http.interceptor;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.http.RequestBody;
import com.zoho.stratus.sdk.utils.Attributes;

import java.util.List;
import java.util.Optional;

/**
 * Runs each hook on every interceptor in order; the modifying hooks pass each interceptor's result
 * on to the next.
 */
public final class InterceptorChain {

    private final List<Interceptor> interceptors;

    public InterceptorChain(List<Interceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public void beforeExecution(Context.BeforeExecution context, Attributes attributes) {
        interceptors.forEach(interceptor -> interceptor.beforeExecution(context, attributes));
    }

    public InterceptorContext modifyRequest(InterceptorContext context, Attributes attributes) {
        InterceptorContext result = context;
        for (Interceptor interceptor : interceptors) {
            // With interceptors A then B, B is given the context that already holds A's request.
            SdkRequest request = interceptor.modifyRequest(result, attributes);
            // The copy keeps the HTTP request and body and replaces only the request model.
            result = result.copy(b -> b.request(request));
        }
        return result;
    }

    public void beforeMarshalling(Context.BeforeMarshalling context, Attributes attributes) {
        interceptors.forEach(interceptor -> interceptor.beforeMarshalling(context, attributes));
    }

    public void afterMarshalling(Context.AfterMarshalling context, Attributes attributes) {
        interceptors.forEach(interceptor -> interceptor.afterMarshalling(context, attributes));
    }

    public InterceptorContext modifyHttpRequestAndHttpContent(InterceptorContext context, Attributes attributes) {
        InterceptorContext result = context;
        for (Interceptor interceptor : interceptors) {
            // Both hooks of one interceptor see the same context, so its body change is seen only
            // by the next interceptor, not by its own request change.
            Request httpRequest = interceptor.modifyHttpRequest(result, attributes);
            Optional<RequestBody> body = interceptor.modifyHttpContent(result, attributes);
            // An empty body becomes null, so an interceptor that returns empty removes the body
            // for all later ones.
            result = result.copy(b -> b.httpRequest(httpRequest).requestBody(body.orElse(null)));
        }
        return result;
    }
}
