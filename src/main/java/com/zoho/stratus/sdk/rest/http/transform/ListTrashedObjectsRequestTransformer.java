/*
 * Builds the GET request that lists a bucket's trashed objects, marked by the trash query
 * parameter on the bucket's virtual host. It accepts the same prefix, page size, continuation and
 * sort options as the object listing. Its only scope is an organization id, with no zaid fallback
 * and no time, contains, folder or delimiter filters.
 */
package com.zoho.stratus.sdk.rest.http.transform;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.rest.model.ListTrashedObjectsRequest;
import com.zoho.stratus.sdk.rest.model.OrderBy;
import com.zoho.stratus.sdk.rest.model.SortBy;
import com.zoho.stratus.sdk.utils.Strings;

import java.util.Objects;

public class ListTrashedObjectsRequestTransformer implements RequestTransformer<ListTrashedObjectsRequest> {
    private final String vhs;

    public ListTrashedObjectsRequestTransformer(String vhs) {
        this.vhs = vhs;
    }

    @Override
    public Request transform(ListTrashedObjectsRequest request) {
        // trash is added with a null value as the marker for this listing.
        Url.Builder urlBuilder = Url.builder().scheme("https")
                .host(request.getBucketName() + "." + vhs)
                .addEncodedQueryParameter("trash", null);
        if (request.organizationId().isPresent()) {
            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
        }
        if (Strings.hasLength(request.getPrefix())) {
            urlBuilder.addEncodedQueryParameter("prefix", request.getPrefix());
        }
        // Only a null page size is omitted; any number, including 0, is sent.
        if (Objects.nonNull(request.getMaxKeys())) {
            urlBuilder.addEncodedQueryParameter("maxKeys", String.valueOf(request.getMaxKeys()));
        }
        if (Strings.hasLength(request.getContinuationToken())) {
            urlBuilder.addEncodedQueryParameter("continuationToken", request.getContinuationToken());
        }
        // The none constants stand for unsorted and are left out; other constants are sent by
        // their enum names.
        if (SortBy.none != request.getSortBy()) {
            urlBuilder.addEncodedQueryParameter("sortBy", request.getSortBy().name());
        }
        if (OrderBy.none != request.getOrderBy()) {
            urlBuilder.addEncodedQueryParameter("orderBy", request.getOrderBy().name());
        }
        return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
    }

    @Override
    public EndpointType endpointType() {
        return EndpointType.vhs;
    }
}
