/*
 * Builds the POST request for a bulk operation on listed object versions in a bucket, addressed on
 * the bucket's virtual host. transform puts every option into query parameters and sends the key
 * versions as a JSON body. transformJsonPayload serializes that body each time the stream provider
 * is called, so a marshalling failure surfaces then rather than inside transform.
 */
package com.zoho.stratus.sdk.rest.http.transform;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class DeleteObjectsRequestTransformer implements RequestTransformer<DeleteObjectsRequest> {
    private final String vhs;
    private final Json json;

    public DeleteObjectsRequestTransformer(String vhs, Json json) {
        this.vhs = vhs;
        this.json = json;
    }

    @Override
    public Request transform(DeleteObjectsRequest request) {
        // The host is the bucket name put before the vhs domain, so bucket b and domain d give
        // b.d; the objects marker is added with a null value.
        Url.Builder urlBuilder = Url.builder().scheme("https").host(request.getBucketName() + "." + vhs)
                .addEncodedQueryParameter("objects", null);
        if (request.organizationId().isPresent()) {
            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
        }
        Duration ttlDuration = request.getTimeToLive();
        // Only a strictly positive TTL is sent, in whole seconds. For example, 90.5 s becomes
        // "90", and anything under one second becomes "1". A null, zero or negative duration
        // is omitted.
        if (ttlDuration != null && !ttlDuration.isNegative() && !ttlDuration.isZero()) {
            urlBuilder.addEncodedQueryParameter("ttl", String.valueOf(Math.max(1L, ttlDuration.getSeconds())));
        }
        // A reset request sends ttl as 0, added after any positive ttl set above.
        if (request.isResetExpiry()) {
            urlBuilder.addEncodedQueryParameter("ttl", String.valueOf(Duration.ZERO.getSeconds()));
        }
        if (request.isApplyOnAll()) {
            urlBuilder.addEncodedQueryParameter("applyAll", "true");
        }
        String prefix = request.getPrefix();
        if (prefix != null) {
            urlBuilder.addEncodedQueryParameter("prefix", prefix);
        }
        long applyBeforeDate = request.getApplyBeforeDate();
        // -1 marks an unset cutoff; any other value, including 0, is sent as is.
        if (applyBeforeDate != -1) {
            urlBuilder.addEncodedQueryParameter("applyBeforeDate", String.valueOf(applyBeforeDate));
        }
        if (request.isPurge()) {
            urlBuilder.addEncodedQueryParameter("purge", "true");
        }
        if (request.isSyncMode()) {
            urlBuilder.addEncodedQueryParameter("syncMode", "true");
        }
        return Request.builder().method(HttpMethod.POST).putHeader("content-type", "application/json")
                .contentStreamProvider(() -> new ByteArrayInputStream(transformJsonPayload(request)))
                .url(urlBuilder.build());
    }

    @Override
    public EndpointType endpointType() {
        return EndpointType.vhs;
    }

    private byte[] transformJsonPayload(DeleteObjectsRequest request) {
        try {
            return json.writeString(request.getKeyVersions()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create("[delete_objects] request body marshalling failed", e);
        }
    }
}
