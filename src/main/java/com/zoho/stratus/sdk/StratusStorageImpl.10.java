package com.zoho.stratus.sdk;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.http.internal.HttpHeaders;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.rest.exceptions.IllegalObjectNameException;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.http.transform.ListTrashedObjectsRequestTransformer;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.CopyObjectAcrossBuckets;
import com.zoho.stratus.sdk.rest.model.CopyObjectRequest;
import com.zoho.stratus.sdk.rest.model.CopyObjectTaskResponse;
import com.zoho.stratus.sdk.rest.model.DeleteObjectRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectTaskResponse;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfTrashedObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListTrashedObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ObjectListing;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.RenameObjectRequest;
import com.zoho.stratus.sdk.rest.model.RestoreMultipleObjectsRequest;
import com.zoho.stratus.sdk.rest.model.RestoreMultipleObjectsResponse;
import com.zoho.stratus.sdk.rest.model.RestoreObjectRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.utils.IOUtils;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Each object operation is built as an HTTP request against the virtual-hosted bucket endpoint and
 * run through executionHandler. Service errors with status 404 or 409 are mapped to
 * operation-specific exceptions, and all other service errors are rethrown unchanged.
 */
public class StratusStorageImpl implements StratusStorage {

    private final Service stratus;
    private final Json json;
    private final ExecutionHandler executionHandler;
    private final Configuration configuration;

    /**
     * This returns the builder rather than a built object, so the caller can still set fields the
     * headers do not carry. A missing content-type becomes application/octet-stream and a missing
     * cache-control becomes no-store. The other absent headers are passed on as null.
     */
    private StratusObject.Builder prepareFetchedObject(String bucketName, String key, Response response) {

        StratusObject.Builder objectBuilder = StratusObject.builder();
        Long contentLength = HttpHeaders.getContentLength(response.firstMatchingHeader("content-length").orElse(null));
        objectBuilder.bucketName(bucketName)
                .key(key)
                .versionId(response.firstMatchingHeader("version-id").orElse(null))
                .contentType(response.firstMatchingHeader("content-type").orElse("application/octet-stream"))
                .size(contentLength)
                .contentRange(response.firstMatchingHeader("range").orElse(null))
                .contentLanguage(HttpHeaders.getContentLanguage(response.firstMatchingHeader("content-language").orElse(null)))
                .contentDisposition(response.firstMatchingHeader("content-disposition").orElse(null))
                .contentEncoding(ContentEncoding.byName(response.firstMatchingHeader("content-encoding").orElse(null)))
                .eTag(HttpHeaders.getEtag(response.firstMatchingHeader("etag").orElse(null)))
                .contentMd5(response.firstMatchingHeader("content-md5").orElse(null))
                .contentDigest(response.firstMatchingHeader("content-digest").orElse(null))
                .cacheControl(response.firstMatchingHeader("cache-control").orElse("no-store"))
                .expiresOn(HttpHeaders.getDate(response.firstMatchingHeader("expires-on").orElse(null)))
                .lastModified(HttpHeaders.getDate(response.firstMatchingHeader("last-modified").orElse(null)))
                .userMetadata(response.firstMatchingHeader("x-user-meta").orElse(null))
        ;
        return objectBuilder;
    }

    @Override
    public DeleteObjectTaskResponse deleteObject(DeleteObjectRequest request) throws SdkException {
        // The bucket name is checked before any request is built. The key is not checked on the
        // client for this operation.
        NameValidator.validateBucketName(request.getBucketName(), true);
        Response response = null;
        try {
            response = executionHandler.execute(new ExecutionParams()
                            .withInput(request)
                            .withOperationName("delete_object")
                            .withRequestTransformer(new RequestTransformer<DeleteObjectRequest>() {
                                @Override
                                public Request transform(DeleteObjectRequest request) {
                                    Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                            .addEncodedPathSegments(request.getKey());
                                    // An empty version id counts as absent, so no versionId
                                    // parameter is added and the call does not target a specific
                                    // version.
                                    if (Strings.notEmpty(request.getVersionId())) {
                                        urlBuilder.addEncodedQueryParameter("versionId", request.getVersionId());
                                    }
                                    if (request.getTimeToLive() != null) {
                                        urlBuilder.addEncodedQueryParameter("ttl", String.valueOf(request.getTimeToLive()));
                                    }
                                    if (request.resetExpiry()) {
                                        urlBuilder.addEncodedQueryParameter("resetExpiry", "true");
                                    }
                                    if (request.isDeleteAllVersions()) {
                                        urlBuilder.addEncodedQueryParameter("deleteAllVersions", "true");
                                    }
                                    if(request.isPurge()) {
                                        urlBuilder.addEncodedQueryParameter("purge", "true");
                                    }
                                    if(request.organizationId().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                                    }
                                    // zaid is sent only when no organizationId is present. If both
                                    // are set, organizationId is used and zaid is dropped.
                                    if(!request.organizationId().isPresent() && request.getClientPortalZaid().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("zaid", request.getClientPortalZaid().get());
                                    }
                                    return Request.builder().method(HttpMethod.DELETE).url(urlBuilder.build());
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.vhs;
                                }
                            })
            );
            // A response with no content and a response with a zero-length body both give a
            // DeleteObjectTaskResponse built with null, so callers must handle a task response
            // that carries no parsed data.
            if (!response.content().isPresent()) {
                return new DeleteObjectTaskResponse(null);
            }
            byte[] responseContent = IOUtils.toByteArray(response.content().get());
            if(responseContent.length == 0) {
                return new DeleteObjectTaskResponse(null);
            }
            return json.readString(new String(responseContent, StandardCharsets.UTF_8), DeleteObjectTaskResponse.class);
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                // A 404 is reported as a missing bucket only when the error body names
                // bucket_not_found. Any other 404, including one with no error body, is reported
                // as a missing object.
                if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
                    throw resourceNotFound(e.response(), formatApiName("delete_object") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                } else {
                    throw resourceNotFound(e.response(), formatApiName("delete_object") + "object [" + request.getKey() + " does not exist in bucket [" + request.getBucketName() + "]", e.serviceRequestId(), e.statusCode());
                }
            }
            throw e;
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("delete_object") + " unable to read data from response body", e);
        }
    }

    @Override
    public void restoreObject(RestoreObjectRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            executionHandler.execute(new ExecutionParams()
                            .withInput(request)
                            .withOperationName("restore_object").withRequestTransformer(new RequestTransformer<RestoreObjectRequest>() {
                                @Override
                                public Request transform(RestoreObjectRequest request) {
                                    // The restore parameter is added before the optional
                                    // organizationId, versionId and ttl parameters, so it always
                                    // leads the query.
                                    Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                            .addEncodedPathSegments(request.getKey())
                                            .addEncodedQueryParameter("restore", null);
                                    if (request.organizationId().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                                    }
                                    if (request.hasVersionId()) {
                                        urlBuilder.addEncodedQueryParameter("versionId", request.getVersionId());
                                    }
                                    if (request.hasTtl()) {
                                        urlBuilder.addEncodedQueryParameter("ttl", request.getTtl());
                                    }
                                    return Request.builder().url(urlBuilder.build()).method(HttpMethod.PATCH);
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.vhs;
                                }
                            })
            );
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
                    throw resourceNotFound(e.response(), formatApiName("restore_object") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                } else {
                    throw resourceNotFound(e.response(), formatApiName("restore_object") + "object [" + request.getKey() + " does not exist in bucket [" + request.getBucketName() + "]", e.serviceRequestId(), e.statusCode());
                }
            }
            throw e;
        }
    }

    @Override
    public RestoreMultipleObjectsResponse restoreMultipleObjects(RestoreMultipleObjectsRequest request) {
        NameValidator.validateBucketName(request.getBucketName(), true);
        final byte[] restoreObjects;
        try {
            // The keys are converted to JSON before anything is sent. A marshalling failure
            // therefore ends the call with SdkLocalException and no request is made.
            restoreObjects = json.writeString(request.getKeys()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("restore_multiple_objects") + " RestoreObjects json marshalling failed", e);
        }
        try {
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("restore_multiple_objects").withRequestTransformer(new RequestTransformer<RestoreMultipleObjectsRequest>() {
                        @Override
                        public Request transform(RestoreMultipleObjectsRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("restore", "");
                            if(request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            // The stream provider wraps the bytes captured above in a new stream
                            // on each call, so the body can be produced again if the provider is
                            // invoked more than once.
                            return Request.builder().method(HttpMethod.PATCH)
                                    .contentStreamProvider(() -> new ByteArrayInputStream(restoreObjects))
                                    .putHeader("content-type", "application/json")
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    })
            );
            byte[] restoreObjectsResponse = IOUtils.toByteArray(response.content().orElse(null));
            return json.readString(new String(restoreObjectsResponse, StandardCharsets.UTF_8), RestoreMultipleObjectsResponse.class);
        } catch (StratusServiceException e) {
            // Any 404 for a bulk restore is reported as a missing bucket, with the service message
            // appended.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), "bucket not found " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            if (e.statusCode() == 400) {
                throw resourceNotFound(e.response(), "Invalid payload", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("restore_multiple_objects") + " unable to read data from response body", e);
        }
    }

    @Override
    public ObjectListing listTrashedObjects(ListTrashedObjectsRequest request) throws SdkException {
        try {
            return executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName("get_trashed_objects")
                            .withRequestTransformer(new ListTrashedObjectsRequestTransformer(stratus.getVirtualHostName())),
                    new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), ObjectListing.class)
            );
        } catch (StratusServiceException e) {
            // A 404 is not split into bucket or object here, because the service message is
            // appended to the error text.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), formatApiName("get_trashed_objects") + "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    @Override
    public ObjectListing listNextBatchOfTrashedObjects(ListNextBatchOfTrashedObjectsRequest nextBatchRequest) throws SdkException {
        ObjectListing previousListing = nextBatchRequest.getPreviousListing();
        // When the previous page is not truncated, no request is sent. A copy of that page comes
        // back with truncated set to false and the same contents, so a paging loop must stop on
        // isTruncated() rather than on an empty page.
        if (!previousListing.isTruncated()) {
            return new ObjectListing(previousListing.getBucketName(), previousListing.getPrefix(), previousListing.getKeyCount(), previousListing.getMaxKeys(), false,
                    previousListing.getContinuationToken(), previousListing.getNextContinuationToken(), previousListing.getContents());
        }
        // For a truncated page, the continuation is turned into a normal listing request, so the
        // same error mapping applies.
        return listTrashedObjects(nextBatchRequest.toListObjectsRequest());
    }

    @Override
    public void renameObject(RenameObjectRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            // Only the target key is checked on the client. A failure is raised as
            // IllegalObjectNameException before any request, while the current key goes to the
            // service unchecked.
            NameValidator.validateKeyName(request.getNewKey(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("rename_object") + " invalid key name: " + e.getMessage());
        }
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("rename_object").withRequestTransformer(new RequestTransformer<RenameObjectRequest>() {
                        @Override
                        public Request transform(RenameObjectRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedPathSegments(request.getKey())
                                    .addEncodedQueryParameter("renameTo", request.getNewKey());
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            Request httpRequest = Request.builder().method(HttpMethod.PATCH).url(urlBuilder.build());
                            // The overwrite header is added only when overwrite is true. Otherwise
                            // it is left out and the service decides.
                            if (request.isOverwrite()) {
                                httpRequest.putHeader("overwrite", "true");
                            }
                            return httpRequest;
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    })
            );
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            // A 409 means the new key already exists and is raised as a conflict. Other statuses
            // apart from 404 are rethrown unchanged.
            if (e.statusCode() == 409) {
                throw resourceConflicted(e.response(), "rename unsuccessful because new key [" + request.getNewKey() + "] already exists in bucket [" + request.getBucketName() + "]", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }


    @Override
    public CopyObjectTaskResponse copyObject(CopyObjectRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        Response response;
        try {
            // Only the copyTo key is checked on the client. A failure is raised as
            // IllegalObjectNameException before any request is sent.
            NameValidator.validateKeyName(request.getCopyTo(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("copy_object") + " invalid key name: " + e.getMessage());
        }
        try {
            response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("copy_object").withRequestTransformer(new RequestTransformer<CopyObjectRequest>() {
                        @Override
                        public Request transform(CopyObjectRequest request) {
                            Request httpRequest = Request.builder().method(HttpMethod.PUT);
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedPathSegments(request.getKey())
                                    .addEncodedQueryParameter("copy", null)
                                    .addEncodedQueryParameter("copyTo", request.getCopyTo());
                            if(request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            httpRequest.url(urlBuilder.build());
                            // The overwrite header is always sent here, as "true" or "false".
                            // Rename sends it only when overwrite is true.
                            httpRequest.putHeader("overwrite", String.valueOf(request.isReplaceExisting()));
                            // Source and destination customer-key encryption are independent. Each
                            // set of three headers is sent only when its params object is
                            // non-null, and the key and its SHA-256 are passed exactly as the
                            // request holds them.
                            if (request.getSourceSseCustomerEncryptionParams() != null) {
                                httpRequest.putHeader("source-sse-customer-algorithm", request.getSourceSseCustomerEncryptionParams().getSseCustomerAlgorithm().getType());
                                httpRequest.putHeader("source-sse-customer-key", request.getSourceSseCustomerEncryptionParams().getSseCustomerKey());
                                httpRequest.putHeader("source-sse-customer-key-sha256", request.getSourceSseCustomerEncryptionParams().getSseCustomerKeySha256());
                            }
                            if (request.getDestinationSseCustomerEncryptionParams() != null) {
                                httpRequest.putHeader("destination-sse-customer-algorithm", request.getDestinationSseCustomerEncryptionParams().getSseCustomerAlgorithm().getType());
                                httpRequest.putHeader("destination-sse-customer-key", request.getDestinationSseCustomerEncryptionParams().getSseCustomerKey());
                                httpRequest.putHeader("destination-sse-customer-key-sha256", request.getDestinationSseCustomerEncryptionParams().getSseCustomerKeySha256());
                            }
                            return httpRequest;
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    })
            );
            byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
            return json.readString(new String(responseContent, StandardCharsets.UTF_8), CopyObjectTaskResponse.class);
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            // A 409 means the copyTo key already exists in the bucket and is raised as a conflict.
            if (e.statusCode() == 409) {
                throw resourceConflicted(e.response(), "copy unsuccessful because new key [" + request.getCopyTo() + "] already exists in bucket [" + request.getBucketName() + "]", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        } catch (JsonException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void copyObjectAcrossBuckets(CopyObjectAcrossBuckets request) throws SdkException {
        try {
            // The target key is checked before the source is fetched, so a bad name fails without
            // reading the source object.
            NameValidator.validateKeyName(request.getCopyTo(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("copy_objects_across_buckets") + " invalid key name: " + e.getMessage());
        }
        GetObjectRequest.Builder getObjectRequestBuilder = GetObjectRequest.builder()
                .bucketName(request.getBucketName())
                .key(request.getKey());
        if (request.organizationId().isPresent()) {
            getObjectRequestBuilder.organizationId(request.organizationId().get());
        }
        if (request.overrideConfiguration().isPresent()) {
            getObjectRequestBuilder.overrideConfiguration(request.overrideConfiguration().get());
        }
        // A cross-bucket copy is done on the client, not by the service. The source object is
        // fetched here and its content is uploaded again by the putObject call below, so the bytes
        // pass through this client. Both calls use the same organizationId and override
        // configuration.
        StratusObject object = getObject(getObjectRequestBuilder.build());

        PutObjectRequest.Builder putObjectRequestBuilder = PutObjectRequest.builder()
                .bucketName(request.getTargetBucketName())
                .key(request.getCopyTo());
        if (request.organizationId().isPresent()) {
            putObjectRequestBuilder.organizationId(request.organizationId().get());
        }
        if (request.overrideConfiguration().isPresent()) {
            putObjectRequestBuilder.overrideConfiguration(request.overrideConfiguration().get());
        }
        // Only the content stream, content type, content language and cache control are carried to
        // the new object. The other fields the fetched object holds (disposition, encoding,
        // expiry, user metadata, version id) are not passed to the put.
        if (object.getContentStream() != null) {
            putObjectRequestBuilder.contentByteStream(object.getContentStream(), false);
        }
        if (object.getContentType() != null) {
            putObjectRequestBuilder.contentType(object.getContentType());
        }
        if (object.getContentLanguage() != null) {
            // The content language is passed as its string form, whatever type the fetched object
            // stores it as.
            putObjectRequestBuilder.contentLanguage(String.valueOf(object.getContentLanguage()));
        }
        if (object.getCacheControl() != null) {
            putObjectRequestBuilder.cacheControl(object.getCacheControl());
        }
        putObject(putObjectRequestBuilder.build());
    }

}
