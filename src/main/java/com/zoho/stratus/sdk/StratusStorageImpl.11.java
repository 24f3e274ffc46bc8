package com.zoho.stratus.sdk;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusSdkException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.http.transform.DeleteObjectsRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.ListObjectsRequestTransformer;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.BucketListing;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsTask;
import com.zoho.stratus.sdk.rest.model.DeleteUserMetaDataRequest;
import com.zoho.stratus.sdk.rest.model.ListBucketsInBatches;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfBucketsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfObjectsRequestV2;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfVersionsRequest;
import com.zoho.stratus.sdk.rest.model.ListObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListVersionsRequest;
import com.zoho.stratus.sdk.rest.model.ObjectListing;
import com.zoho.stratus.sdk.rest.model.ObjectListingV2;
import com.zoho.stratus.sdk.rest.model.UpdateCacheControlRequest;
import com.zoho.stratus.sdk.rest.model.UpdateUserMetadataRequest;
import com.zoho.stratus.sdk.rest.model.VersionListing;
import com.zoho.stratus.sdk.rest.model.ZipMultipleObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ZipNextBatchOfObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ZipObjectsResponse;
import com.zoho.stratus.sdk.utils.IOUtils;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Implements the storage operations by handing each request, with a transformer that builds the
 * HTTP call, to the execution handler. Service errors are turned into SDK exceptions by status
 * code, with the response and service request id kept.
 */
public class StratusStorageImpl implements StratusStorage {

    /**
     * Supplies the virtual host name used by the list and delete transformers.
     */
    private final Service         stratus;
    private final Json            json;
    private final ExecutionHandler executionHandler;
    /**
     * Supplies the JSON processor that the response handlers read results with.
     */
    private final Configuration configuration;

    /**
     * Updates the user metadata of an existing object.
     */
    @Override
    public void updateObjectUserMetadata(final UpdateUserMetadataRequest request) throws SdkException {
        // The bucket name is checked locally, so an invalid name fails before any request is
        // built.
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("update_user_meta")
                    .withRequestTransformer(new RequestTransformer<UpdateUserMetadataRequest>() {
                        @Override
                        public Request transform(UpdateUserMetadataRequest request) {

                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedPathSegments(request.getKey())
                                    .addEncodedQueryParameter("metadata", null);

                            if (Strings.notEmpty(request.getVersionId())) {
                                urlBuilder.addEncodedQueryParameter("versionId", request.getVersionId());
                            }

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            // Joins the entries as key=value pairs separated by ';', in the map's
                            // iteration order. For example, {a=1, b=2} gives "a=1;b=2", and an
                            // empty map gives an empty header value. Keys and values are sent as
                            // they are.
                            String userMeta = request.getUserMetadata().entrySet().stream()
                                    .map(e -> e.getKey() + "=" + e.getValue())
                                    .collect(Collectors.joining(";"));
                            return Request.builder().method(HttpMethod.PATCH).url(urlBuilder.build()).putHeader("x-user-meta", userMeta);
                        }

                        @Override
                        public EndpointType endpointType() {
                            // This must agree with the createVHSEndpoint call used to build the
                            // URL above.
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            // Only 404 is rewrapped, as resource-not-found with the service message kept; every
            // other service error propagates unchanged.
            if (e.statusCode() == 404) {
                throw this.resourceNotFound(e.response(),
                        this.formatApiName("update_user_meta") + "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Removes the user metadata from an object.
     */
    @Override
    public void deleteObjectUserMetadata(final DeleteUserMetaDataRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("delete_user_meta")
                    .withRequestTransformer(new RequestTransformer<DeleteUserMetaDataRequest>() {
                        @Override
                        public Request transform(DeleteUserMetaDataRequest request) {

                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedPathSegments(request.getKey())
                                    .addEncodedQueryParameter("metadata", null);

                            if (Strings.notEmpty(request.getVersionId())) {
                                urlBuilder.addEncodedQueryParameter("versionId", request.getVersionId());
                            }

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            // Same URL shape as updateObjectUserMetadata; the only difference in
                            // the request is that no x-user-meta header is sent.
                            return Request.builder().method(HttpMethod.PATCH).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    // Every 400 from this call is reported with this message, whatever the error
                    // body says.
                    throw this.badRequest(e.response(), this.formatApiName("delete_user_meta") + "Organization not found", e.serviceRequestId(), e.statusCode());
                case 404:
                    if (e.error().isPresent()) {
                        if (ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                            throw this.resourceNotFound(e.response(), this.formatApiName("delete_user_meta") + "bucket [" +
                                    request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                        } else if (ApiError.key_not_found == ApiError.forName(e.error().get().errorCode())) {
                            throw this.resourceNotFound(e.response(), this.formatApiName("delete_user_meta") + "object [" +
                                    request.getKey() + "] does not exist", e.serviceRequestId(), e.statusCode());
                        }
                    }
                // Reached by fall-through when a 404 has no error body or carries some other code.
                // In that case, and for every other status, the original exception is rethrown
                // unchanged.
                default:
                    throw e;
            }
        }
    }

    /**
     * Updates the CacheControl value for an existing object.
     */
    @Override
    public void updateCacheControl(final UpdateCacheControlRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
        executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("update_cache_control")
                .withRequestTransformer(new RequestTransformer<UpdateCacheControlRequest>() {
                    @Override
                    public Request transform(UpdateCacheControlRequest request) {
                        Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                .addEncodedPathSegments(request.getKey())
                                .addEncodedQueryParameter("cacheControl", null);

                        if (Strings.notEmpty(request.getVersionId())) {
                            urlBuilder.addEncodedQueryParameter("versionId", request.getVersionId());
                        }
                        if (request.organizationId().isPresent()) {
                            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }
                        // The header value is the string form of the request's cache-control
                        // object.
                        return Request.builder().method(HttpMethod.PATCH).url(urlBuilder.build()).putHeader("cache-control", request.getCacheControl().toString());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.vhs;
                    }
                }));
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw this.resourceNotFound(e.response(),
                        this.formatApiName("update_cache_control") + "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Lists the objects of a bucket in a batch; a delimiter is not supported here.
     * The next batch can be fetched with listNextBatchOfObjects.
     */
    @Override
    public ObjectListing listObjects(final ListObjectsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        // A delimiter is rejected before any request is made; listObjectsV2 accepts one, and its
        // result carries the delimiter and common prefixes.
        if (request.getDelimiter() != null && !request.getDelimiter().isEmpty()) {
            throw new StratusSdkException("invalid params", "listObjects does not support delimiter");
        }
        try {
            return executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("list_objects")
                            .withRequestTransformer(new ListObjectsRequestTransformer(stratus.getVirtualHostName())),
                    new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), ObjectListing.class));
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw this.resourceNotFound(e.response(),
                        this.formatApiName("list_objects") + "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Lists the objects of a bucket in a batch.
     * The next batch can be fetched with listNextBatchOfObjectsV2.
     */
    @Override
    public ObjectListingV2 listObjectsV2(final ListObjectsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            // This uses the same operation name and transformer as listObjects; only the type the
            // JSON is read into differs.
            return executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("list_objects")
                            .withRequestTransformer(new ListObjectsRequestTransformer(stratus.getVirtualHostName())),
                    new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), ObjectListingV2.class));
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw this.resourceNotFound(e.response(),
                        this.formatApiName("list_objects") + "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * gets ObjectListing for the next batch of objects
     */
    @Override
    public ObjectListing listNextBatchOfObjects(final ListNextBatchOfObjectsRequest nextBatchRequest) throws SdkException {
        final ObjectListing previousListing = nextBatchRequest.getPreviousListing();
        // A page that is not truncated ends the sequence. A copy with truncated=false is returned
        // without any request, so callers can keep calling until isTruncated() is false.
        if (!previousListing.isTruncated()) {
            return new ObjectListing(previousListing.getBucketName(), previousListing.getPrefix(), previousListing.getKeyCount(),
                    previousListing.getMaxKeys(), false, previousListing.getContinuationToken(), previousListing.getNextContinuationToken(), previousListing.getContents());
        }

        final ListObjectsRequest.Builder listObjectsRequest = nextBatchRequest.toListObjectsRequest();
        // The override configuration and organization are copied onto the follow-up request, so
        // the next page runs under the same settings the caller gave for it.
        if (nextBatchRequest.overrideConfiguration().isPresent()) {
            listObjectsRequest.overrideConfiguration(nextBatchRequest.overrideConfiguration().get());
        }
        if (nextBatchRequest.organizationId().isPresent()) {
            listObjectsRequest.organizationId(nextBatchRequest.organizationId().get());
        }
        // This goes back through listObjects, so the bucket name check and the delimiter rule
        // apply to every page.
        return listObjects(listObjectsRequest.build());
    }

    /**
     * gets ObjectListingV2 for the next batch of objects
     */
    @Override
    public ObjectListingV2 listNextBatchOfObjectsV2(final ListNextBatchOfObjectsRequestV2 nextBatchRequest) throws SdkException {
        final ObjectListingV2 previousListing = nextBatchRequest.getPreviousListing();
        if (!previousListing.isTruncated()) {
            return new ObjectListingV2(previousListing.getBucketName(), previousListing.getPrefix(), previousListing.getKeyCount(),
                    previousListing.getMaxKeys(), false, previousListing.getContinuationToken(), previousListing.getNextContinuationToken(), previousListing.getDelimiter(),
                    previousListing.getContents(), previousListing.getCommonPrefixes());
        }

        final ListObjectsRequest.Builder listObjectsRequest = nextBatchRequest.toListObjectsRequest();
        if (nextBatchRequest.overrideConfiguration().isPresent()) {
            listObjectsRequest.overrideConfiguration(nextBatchRequest.overrideConfiguration().get());
        }
        if (nextBatchRequest.organizationId().isPresent()) {
            listObjectsRequest.organizationId(nextBatchRequest.organizationId().get());
        }
        return listObjectsV2(listObjectsRequest.build());
    }

    /**
     * gets BucketListing for the next batch of buckets
     */
    @Override
    public BucketListing listNextBatchOfBuckets(final ListNextBatchOfBucketsRequest nextBatchRequest) throws SdkException {
        final BucketListing previousListing = nextBatchRequest.getPreviousListing();
        if (!previousListing.isTruncated()) {
            return new BucketListing(previousListing.getBucketCount(), previousListing.getMaxBuckets(),
                    false, previousListing.getNextContinuationToken(), previousListing.getBuckets());
        }

        // The override configuration and organization are carried forward here as well, so the
        // next bucket page keeps the caller's settings.
        final ListBucketsInBatches.Builder listObjectsRequest = nextBatchRequest.toListBucketsInBatches();
        if (nextBatchRequest.overrideConfiguration().isPresent()) {
            listObjectsRequest.overrideConfiguration(nextBatchRequest.overrideConfiguration().get());
        }
        if (nextBatchRequest.organizationId().isPresent()) {
            listObjectsRequest.organizationId(nextBatchRequest.organizationId().get());
        }
        return listBucketsInBatches(listObjectsRequest.build());
    }

    /**
     * Zips multiple objects of a bucket.
     * When the response carries a continuation token, the next batch can be zipped
     * with zipNextBatchOfObjects.
     */
    @Override
    public ZipObjectsResponse zipMultipleObjects(final ZipMultipleObjectsRequest request) throws SdkException, IOException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        final byte[] zipmultipleObjectsPayload;
        try {
            zipmultipleObjectsPayload = json.writeString(request.getObjects()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(this.formatApiName("zip_multiple_objects") + " ZipMultipleObjects json marshalling failed", e);
        }
        try {
            Response response = executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("zip_multiple_objects")
                    .withRequestTransformer(new RequestTransformer<ZipMultipleObjectsRequest>() {
                        @Override
                        public Request transform(ZipMultipleObjectsRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName()).addEncodedQueryParameter("zip", "");

                            // Only a null token is left out here, so an empty token is still sent.
                            // listVersions, by contrast, skips empty tokens as well.
                            if (request.getContinuationToken() != null) {
                                urlBuilder.addEncodedQueryParameter("continuationToken", request.getContinuationToken());
                            }
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            Request requestBuilder = Request.builder().method(HttpMethod.POST)
                                    .contentStreamProvider(() -> new ByteArrayInputStream(zipmultipleObjectsPayload))
                                    .putHeader("content-type", "application/json")
                                    .url(urlBuilder.build());

                            if (request.getZipPassword() != null) {
                                requestBuilder.putHeader("x-zip-password", request.getZipPassword());
                            }

                            return requestBuilder;
                        }
                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
            // The whole archive is read into memory before returning, so the returned stream no
            // longer depends on the HTTP response.
            final byte[] zipObjectsResponse = IOUtils.toByteArray(response.content().orElse(null));
            // Only the presence of this header marks the result as truncated and stores the token.
            // zipNextBatchOfObjects depends on that flag to decide whether another batch exists.
            final Optional<String> continuation_token = response.firstMatchingHeader("Continuation-Token");
            ZipObjectsResponse.Builder builder = ZipObjectsResponse.builder().zip(new ByteArrayInputStream(zipObjectsResponse)).payload(request.getObjects())
                    .bucketName(request.getBucketName());
            if (continuation_token.isPresent()) {
                builder.continuationToken(continuation_token.get());
                builder.isTruncated(true);
            }
            // This flag comes from the request, not the response: it is set whenever a password
            // was sent with this batch.
            if (request.getZipPassword() != null) {
               builder.isPasswordRequired(true);
            }
            return builder.build();
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    throw this.badRequest(e.response(), this.formatApiName("zip_multiple_objects") + "One or more parameters are invalid", e.serviceRequestId(), e.statusCode());
                case 404:
                    // The message is built from the error code in the service's error body.
                    throw this.resourceNotFound(e.response(),
                            this.formatApiName("zip_multiple_objects") + "one of the resources not found: " + e.error().get().errorCode(), e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        }
    }

    @Override
    public ZipObjectsResponse zipNextBatchOfObjects(final ZipNextBatchOfObjectsRequest zipNextBatch) throws SdkException, IOException {
        final ZipObjectsResponse response = zipNextBatch.getPreviousZip();
        // Unlike the listing methods, which return a copy of the final page, asking for a batch
        // after the last one throws here instead of returning a result.
        if (!response.isTruncated()) {
            throw new StratusSdkException("invalid_request", "No more Objects to zip");
        }
        final ZipMultipleObjectsRequest.Builder zipMultipleObjectsRequest = zipNextBatch.toZipObjectsRequest();
        if (zipNextBatch.overrideConfiguration().isPresent()) {
            zipMultipleObjectsRequest.overrideConfiguration(zipNextBatch.overrideConfiguration().get());
        }
        if (zipNextBatch.organizationId().isPresent()) {
            zipMultipleObjectsRequest.organizationId(zipNextBatch.organizationId().get());
        }
        return zipMultipleObjects(zipMultipleObjectsRequest.build());
    }

    /**
     * Gets the paginated list of version entries of a specific key in a bucket.
     */
    @Override
    public VersionListing listVersions(final ListVersionsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            return executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("list_versions")
                            .withRequestTransformer(new RequestTransformer<ListVersionsRequest>() {
                                @Override
                                public Request transform(ListVersionsRequest request) {
                                    Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                            .addEncodedPathSegments(request.getKey())
                                            .addEncodedQueryParameter("versions", null);

                                    // A zero or negative maxVersions leaves the parameter out
                                    // altogether.
                                    if (request.getMaxVersions() > 0) {
                                        urlBuilder.addEncodedQueryParameter("maxVersions", String.valueOf(request.getMaxVersions()));
                                    }
                                    if (Strings.notEmpty(request.getContinuationToken())) {
                                        urlBuilder.addEncodedQueryParameter("continuationToken", request.getContinuationToken());
                                    }
                                    // Always sent, as "true" or "false", so the flag is explicit
                                    // on every call.
                                    urlBuilder.addEncodedQueryParameter("includeDeleteMarkers", String.valueOf(request.isIncludeDeleteMarkers()));
                                    return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
                                }
                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.vhs;
                                }
                            }),
                    new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), VersionListing.class));
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw this.resourceNotFound(e.response(),
                        this.formatApiName("list_versions") + "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Gets the VersionListing for the next batch of versions for the same object key in the bucket
     */
    @Override
    public VersionListing listNextBatchOfVersions(final ListNextBatchOfVersionsRequest nextRequest)
            throws SdkException {
        VersionListing previousListing = nextRequest.getPreviousListing();
        if (!previousListing.isTruncated()) {
            return new VersionListing(previousListing.getBucketName(), previousListing.getKey(),
                    previousListing.getVersionsCount(), previousListing.getMaxVersions(), false, previousListing.getContinuationToken(),
                    previousListing.getNextContinuationToken(), previousListing.getVersions());
        }
        // Continues from the previous listing; a non-truncated listing is answered locally, like
        // the other next-batch methods.
        return listVersions(nextRequest.toListVersionsRequest());
    }

    /**
     * Deletes a list of objects.
     */
    @Override
    public DeleteObjectsTask deleteObjects(final DeleteObjectsRequest request) throws SdkException {
        Response response = null;
        try {
            response = executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("delete_objects")
                            .withRequestTransformer(new DeleteObjectsRequestTransformer(stratus.getVirtualHostName(), json)));
            // The whole body is read and decoded as UTF-8 before it is parsed into the task.
            final byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
            return json.readString(new String(responseContent, StandardCharsets.UTF_8), DeleteObjectsTask.class);
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    throw this.badRequest(e.response(), this.formatApiName("delete_objects") + " invalid parameters.", e.serviceRequestId(), e.statusCode());
                case 404:
                    throw this.resourceNotFound(e.response(),
                            this.formatApiName("delete_objects") + "one of the resources not found: " + e.error().get().errorCode(), e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        } catch (JsonException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
