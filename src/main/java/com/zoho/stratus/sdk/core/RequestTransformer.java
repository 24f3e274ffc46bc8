package com.zoho.stratus.sdk.core;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.core.http.EndpointType;

/**
 * Converts an SDK request into an HTTP request.
 */
public interface RequestTransformer<T extends SdkRequest> {

    /**
     * Turns an SDK request into the HTTP request that is actually sent.
     */
    Request transform(T request);

    /**
     * Tells the caller which kind of endpoint the built request targets.
     */
    EndpointType endpointType();

}
