/*
 * Builds HEAD requests for a single object by delegating to
 * GetObjectRequestTransformer.transformInternal with the HEAD method and no PreSignParam. The URL
 * and headers therefore match a plain GET of the same object, with no signing parameters added.
 */
package com.zoho.stratus.sdk.rest.http.transform;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;

public class HeadObjectRequestTransformer implements RequestTransformer<HeadObjectRequest> {
    private final String vhsHostName;

    public HeadObjectRequestTransformer(String vhsHostName) {
        this.vhsHostName = vhsHostName;
    }

    @Override
    public Request transform(HeadObjectRequest request) {
        return GetObjectRequestTransformer.transformInternal(request, this.vhsHostName, HttpMethod.HEAD, null);
    }

    @Override
    public EndpointType endpointType() {
        return EndpointType.vhs;
    }
}
