/*
 * Builds GET requests that fetch one object from a bucket's virtual host, and shares its
 * request-building code with the HEAD transformer. transformInternal sets the method, takes the
 * URL from endpointUrl and adds optional headers for metadata, byte range, accepted encoding and
 * customer-supplied encryption keys. endpointUrl puts the key in the path. It puts the scope,
 * version, response overrides and, when a PreSignParam is held, the signing parameters into the
 * query.
 */
package com.zoho.stratus.sdk.rest.http.transform;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignParam;
import com.zoho.stratus.sdk.utils.Strings;

public class GetObjectRequestTransformer implements RequestTransformer<GetObjectRequest> {
    private final String vhsHostName;
    /**
     * Null when built with the one-argument constructor, which leaves out the signing query
     * parameters.
     */
    PreSignParam preSignParam;
    public GetObjectRequestTransformer(String vhsHostName) {
        this.vhsHostName = vhsHostName;
    }

    public GetObjectRequestTransformer(String vhsHostName, PreSignParam preSignParam) {
        this.vhsHostName = vhsHostName;
        this.preSignParam = preSignParam;
    }

    @Override
    public Request transform(GetObjectRequest request) {
        return transformInternal(request, this.vhsHostName, HttpMethod.GET, preSignParam);
    }

    @Override
    public EndpointType endpointType() {
        return EndpointType.vhs;
    }

    /**
     * Generic, so any GetObjectRequest subtype, such as the HEAD request, reuses the same URL and
     * header logic with its own method.
     */
    static <T extends GetObjectRequest> Request transformInternal(T request, String vhsHostName, HttpMethod httpMethod, PreSignParam preSignParam) {
        Request requestBuilder = Request.builder().method(httpMethod);
        requestBuilder.url(endpointUrl(request, vhsHostName, preSignParam));
        if (request.retrieveMetadata()) {
            requestBuilder.putHeader("retrieve-meta", "true");
        }
        if (Strings.hasLength(request.getRange())) {
            // The unit prefix is added here, so the request's range holds only the bounds: 0-1023
            // is sent as bytes=0-1023.
            requestBuilder.putHeader("range", "bytes=" + request.getRange());
        }
        if (Strings.hasLength(request.getAcceptEncoding())) {
            requestBuilder.putHeader("accept-encoding", request.getAcceptEncoding());
        }
        // All three encryption headers are sent together whenever parameters are present.
        if (request.getSseCustomerEncryptionParams() != null) {
            requestBuilder.putHeader("sse-customer-algorithm", request.getSseCustomerEncryptionParams().getSseCustomerAlgorithm().getType());
            requestBuilder.putHeader("sse-customer-key", request.getSseCustomerEncryptionParams().getSseCustomerKey());
            requestBuilder.putHeader("sse-customer-key-sha256", request.getSseCustomerEncryptionParams().getSseCustomerKeySha256());
        }
        requestBuilder.putHeader("x-content-digest-mode", "new");
        return requestBuilder;
    }

    static <T extends GetObjectRequest> Url endpointUrl(T request, String vhsHostName, PreSignParam preSignParam) {
        Url.Builder urlBuilder = Url.builder().scheme("https").host(request.getBucketName() + "." + vhsHostName);
        // The key goes in through the encoded-segment method, as do the organization, zaid and
        // versionId values below, while the response overrides use addQueryParameter.
        urlBuilder.addEncodedPathSegments(request.getKey());
        // An organization id takes precedence; zaid is sent only when no organization id is
        // present.
        if (request.organizationId().isPresent()) {
            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
        } else if (request.getClientPortalZaid().isPresent()){
            urlBuilder.addEncodedQueryParameter("zaid", request.getClientPortalZaid().get());
        }
        if (Strings.hasLength(request.getVersionId())) {
            urlBuilder.addEncodedQueryParameter("versionId", request.getVersionId());
        }
        if (Strings.hasLength(request.getResponseContentType())) {
            urlBuilder.addQueryParameter("responseContentType", request.getResponseContentType());
        }
        if (Strings.hasLength(request.getResponseContentLanguage())) {
            urlBuilder.addQueryParameter("responseContentLanguage", request.getResponseContentLanguage());
        }
        if (Strings.hasLength(request.getResponseContentDisposition())) {
            urlBuilder.addQueryParameter("responseContentDisposition", request.getResponseContentDisposition());
        }
        if (Strings.hasLength(request.getResponseCacheControl())) {
            urlBuilder.addQueryParameter("responseCacheControl", request.getResponseCacheControl());
        }
        if(preSignParam != null){
            // Sign is added with an empty value; the signing time and expiry seconds follow only
            // when set.
            urlBuilder.addQueryParameter("Sign",  "");
            if(preSignParam.getSigningTime()  != null){
                urlBuilder.addQueryParameter("stsDate",
                        String.valueOf(preSignParam.getSigningTime()));
            }
            if(preSignParam.getExpirySeconds() != null){
                urlBuilder.addQueryParameter("stsExpiresAfter",
                        String.valueOf(preSignParam.getExpirySeconds()));
            }

        }
        return urlBuilder.build();
    }
}
