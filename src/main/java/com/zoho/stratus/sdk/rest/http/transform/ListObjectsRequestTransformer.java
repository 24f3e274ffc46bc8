/*
 * Builds the GET request that lists objects in a bucket on its virtual host. Each filter, paging
 * and sorting option of the ListObjectsRequest becomes a query parameter added only when set,
 * except includeDeleteMarkers, which is always sent.
 */
package com.zoho.stratus.sdk.rest.http.transform;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.rest.model.ListObjectsRequest;
import com.zoho.stratus.sdk.rest.model.OrderBy;
import com.zoho.stratus.sdk.rest.model.SortBy;
import com.zoho.stratus.sdk.utils.Strings;

import java.util.Objects;

public class ListObjectsRequestTransformer implements RequestTransformer<ListObjectsRequest> {
    private final String vhs;

    public ListObjectsRequestTransformer(String vhs) {
        this.vhs = vhs;
    }

    @Override
    public Request transform(ListObjectsRequest request) {
        Url.Builder urlBuilder = Url.builder().scheme("https")
                .host(request.getBucketName() + "." + vhs)
                .addEncodedQueryParameter("objects", null);
        // An organization id wins over the zaid; at most one of the two is sent.
        if (request.organizationId().isPresent()) {
            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
        } else if (request.getClientPortalZaid().isPresent()){
            urlBuilder.addEncodedQueryParameter("zaid", request.getClientPortalZaid().get());
        }
        if (Strings.hasLength(request.getPrefix())) {
            urlBuilder.addEncodedQueryParameter("prefix", request.getPrefix());
        }
        if (Objects.nonNull(request.getMaxKeys())) {
            urlBuilder.addEncodedQueryParameter("maxKeys", String.valueOf(request.getMaxKeys()));
        }
        if (Strings.hasLength(request.getContinuationToken())) {
            urlBuilder.addEncodedQueryParameter("continuationToken", request.getContinuationToken());
        }
        // none is the sentinel for no sorting; any other constant is sent by its enum name.
        if (SortBy.none != request.getSortBy()) {
            urlBuilder.addEncodedQueryParameter("sortBy", request.getSortBy().name());
        }
        if (OrderBy.none != request.getOrderBy()) {
            urlBuilder.addEncodedQueryParameter("orderBy", request.getOrderBy().name());
        }
        // 0 means no lower time bound, so an epoch of exactly 0 is never sent.
        if (request.getAfterEpochMilli() != 0) {
            urlBuilder.addEncodedQueryParameter("afterEpochMilli", String.valueOf(request.getAfterEpochMilli()));
        }
        // Only null is skipped here, so an empty contains string is still sent; the delimiter
        // check below also skips empty strings.
        if (request.getContains() != null) {
            urlBuilder.addEncodedQueryParameter("contains", request.getContains());
        }
        if (request.isOneLevelListingEnabled()) {
            // One-level listing is signalled by folderLevel with an empty value.
            urlBuilder.addEncodedQueryParameter("folderLevel", "");
        }
        if (request.getDelimiter() != null && !request.getDelimiter().isEmpty()) {
            urlBuilder.addEncodedQueryParameter("delimiter", request.getDelimiter());
        }
        // Sent as true or false on every request.
        urlBuilder.addEncodedQueryParameter("includeDeleteMarkers", String.valueOf(request.isIncludeDeleteMarkers()));
        return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
    }

    @Override
    public EndpointType endpointType() {
        return EndpointType.vhs;
    }
}
