package com.zoho.stratus.sdk;
import com.zoho.nebula.requests.AbortableInputStream;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.ResponseTransformer;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.io.ContentInputStream;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.rest.exceptions.IllegalObjectNameException;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.http.transform.GetObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.PutObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.UploadMultipartTransformer;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectResponse;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractTask;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartCompleteRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartInitializeRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartInitializeResponse;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartSummaryRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartSummaryResponse;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartUploadRequest;
import com.zoho.stratus.sdk.utils.IOUtils;
import com.zoho.stratus.sdk.utils.Numbers;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements StratusStorage by turning each request into one HTTP call through executionHandler,
 * then translating 404 and 409 service errors into resource-specific exceptions whose messages
 * name the bucket, key or upload id.
 */
public class StratusStorageImpl implements StratusStorage {

    private final Service stratus;
    private final Json json;
    private final ExecutionHandler executionHandler;
    private final Configuration configuration;

    @Override
    public PutObjectResponse putObject(PutObjectRequest putObjectRequest) throws SdkException {

        // Only key-name failures are rewrapped as IllegalObjectNameException carrying the
        // operation label. A bucket-name failure propagates exactly as the validator throws it.
        NameValidator.validateBucketName(putObjectRequest.getBucketName(), true);

        try {
            NameValidator.validateKeyName(putObjectRequest.getKey(), true);
        } catch (IllegalArgumentException e) {
            // The validator's own message follows the operation label and " invalid key name: ".
            throw new IllegalObjectNameException(formatApiName("put_object") + " invalid key name: " + e.getMessage());
        }

        try {
            return executionHandler.execute(new ExecutionParams()
                            .withInput(putObjectRequest)
                            .withOperationName("put_object")
                            .withRequestTransformer(new PutObjectRequestTransformer(stratus.getVirtualHostName())),
                    new ResponseTransformer<PutObjectResponse>() {
                        @Override
                        public PutObjectResponse transform(Response response) {
                            // A non-successful response throws from inside this transformer. If
                            // that exception is a StratusServiceException, it leaves execute and
                            // reaches the status switch below.
                            if (response.isSuccessful()) {
                                PutObjectResponse.Builder putObjectResponseBuilder = PutObjectResponse.builder()
                                        .response(response)
                                        .eTag(response.firstMatchingHeader("etag").orElse(null))
                                        .versionId(response.firstMatchingHeader("version-id").orElse(null));
                                // The response body is read only when extract-and-upload was
                                // requested. Otherwise it is left unconsumed and the result
                                // carries just headers.
                                if (putObjectRequest.extractAndUpload()) {
                                    try {
                                        byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
                                        // An empty body means no extraction task info is attached,
                                        // so zipExtractTaskInfo stays unset on the builder.
                                        if (!Arrays.equals(responseContent, IOUtils.EMPTY_BYTE_ARRAY)) {
                                            String responseBody = new String(responseContent, StandardCharsets.UTF_8);
                                            ZipExtractTask zipExtractTaskInfo = json.readString(responseBody, ZipExtractTask.class);
                                            putObjectResponseBuilder.zipExtractTaskInfo(zipExtractTaskInfo);
                                        }
                                    } catch (JsonException e) {
                                        // These failures happen after the server already reported
                                        // success. The caller still gets an SdkLocalException even
                                        // though the object was stored.
                                        throw SdkLocalException.create(String.format("%s unable to unmarshall zip extract task json", formatApiName("put_object")), e);
                                    } catch (IOException e) {
                                        throw SdkLocalException.create(String.format("%s unable to read data from response body", formatApiName("put_object")), e);
                                    }

                                }

                                return putObjectResponseBuilder.build();
                            } else {
                                throw createServiceException(response);
                            }
                        }
                    }
            );
        } catch (StratusServiceException e) {
            // Only 404 and 409 are remapped, and without looking at the error code: any 404 is
            // reported as a missing bucket and any 409 as an existing key. Other statuses are
            // rethrown unchanged.
            switch (e.statusCode()) {
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("put_object") + "bucket [" + putObjectRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                case 409:
                    throw resourceConflicted(formatApiName("put_object") + " object [" + putObjectRequest.getKey() + "] already exists in bucket [" + putObjectRequest.getBucketName() + "]", e.response());
                default:
                    throw e;
            }
        }
    }

    @Override
    public MultipartInitializeResponse initializeMultipart(MultipartInitializeRequest multipartInitializeRequest) throws SdkException {
        NameValidator.validateBucketName(multipartInitializeRequest.getBucketName(), true);

        try {
            NameValidator.validateKeyName(multipartInitializeRequest.getKey(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("multipart_upload") + " invalid key name: " + e.getMessage());
        }

        try {
            return executionHandler.execute(new ExecutionParams()
                            .withInput(multipartInitializeRequest)
                            .withOperationName("multipart_upload")
                            .withRequestTransformer(new RequestTransformer<MultipartInitializeRequest>() {
                                @Override
                                public Request transform(MultipartInitializeRequest multipartInitializeRequest) {
                                    Request request = Request.builder().method(HttpMethod.PUT);

                                    Url.Builder urlBuilder = createVHSEndpoint(multipartInitializeRequest.getBucketName())
                                            .addEncodedPathSegments(multipartInitializeRequest.getKey());
                                    // The marker parameter is added with no value, and the upload
                                    // id is not known yet at this point.
                                    urlBuilder.addEncodedQueryParameter("multipart", null);
                                    // organizationId is added only when present; every request
                                    // built in this class follows the same rule.
                                    if (multipartInitializeRequest.organizationId().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("organizationId", multipartInitializeRequest.organizationId().get());
                                    }
                                    request.url(urlBuilder.build());

                                    // hasLength skips both null and empty strings, so an empty
                                    // content type sends no header.
                                    if (Strings.hasLength(multipartInitializeRequest.getContentType())) {
                                        request.putHeader("content-type", multipartInitializeRequest.getContentType());
                                    }
                                    // The length is sent only when set. Zero is still sent as "0".
                                    if (Objects.nonNull(multipartInitializeRequest.getContentLength())) {
                                        request.putHeader("content-length", String.valueOf(multipartInitializeRequest.getContentLength()));
                                    }
                                    if (Strings.hasLength(multipartInitializeRequest.getContentLanguage())) {
                                        request.putHeader("content-language", multipartInitializeRequest.getContentLanguage());
                                    }

                                    // cache-control is always sent, so getCacheControl must not
                                    // return null or toString throws NullPointerException.
                                    request.putHeader("cache-control", multipartInitializeRequest.getCacheControl().toString());

                                    // content-encoding and compress are mutually exclusive. A
                                    // non-IDENTITY encoding sends content-encoding, plus
                                    // transcoding-length only when that length is positive. A null
                                    // or IDENTITY encoding sends compress instead.
                                    if (multipartInitializeRequest.getContentEncoding() != null
                                            && ContentEncoding.IDENTITY != multipartInitializeRequest.getContentEncoding()) {
                                        request.putHeader("content-encoding", multipartInitializeRequest.getContentEncoding().name().toLowerCase(Locale.ENGLISH));
                                        // A zero or negative transcoding length is treated as
                                        // unknown and the header is omitted.
                                        if (Numbers.isPositive(multipartInitializeRequest.getTranscodingLength())) {
                                            String dLength = String.valueOf(multipartInitializeRequest.getTranscodingLength());
                                            request.putHeader("transcoding-length", dLength);
                                        }
                                    } else {
                                        request.putHeader("compress", String.valueOf(multipartInitializeRequest.isCompressAtRest()));
                                    }

                                    // overwrite is always sent, as the literal "true" or "false".
                                    request.putHeader("overwrite", String.valueOf(multipartInitializeRequest.replaceExisting()));

                                    // Initialization sends only the algorithm. The customer key
                                    // and its SHA-256 are sent when the upload is completed.
                                    if (multipartInitializeRequest.getSseCustomerAlgorithm() != null) {
                                        request.putHeader("sse-customer-algorithm", multipartInitializeRequest.getSseCustomerAlgorithm().getType());
                                    }

                                    return request;
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.vhs;
                                }
                            }),
                    new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), MultipartInitializeResponse.class)
            );
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("multipart_upload") + "bucket [" + multipartInitializeRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                case 409:
                    // A 409 means an existing object only when the parsed error code is
                    // key_already_exists. Any other 409, including one with no parsed error body,
                    // is reported as an upload already in progress for this key.
                    if (e.error().isPresent() && ApiError.key_already_exists == ApiError.forName(e.error().get().errorCode())) {
                        throw resourceConflicted(formatApiName("multipart_upload") + " object [" + multipartInitializeRequest.getKey() + "] already exists in bucket [" + multipartInitializeRequest.getBucketName() + "]", e.response());
                    } else {
                        throw resourceConflicted(formatApiName("multipart_upload") + " already ongoing multipart upload for this object [" + multipartInitializeRequest.getKey() + "] already exists in bucket [" + multipartInitializeRequest.getBucketName() + "]", e.response());
                    }
                default:
                    throw e;
            }
        }
    }

    @Override
    public void uploadMultipart(MultipartUploadRequest multipartUploadRequest) throws SdkException {
        // Bucket, key and upload id all come from the initialize response, not from anything set
        // directly on the part request.
        NameValidator.validateBucketName(multipartUploadRequest.getMultipartInitializeResponse().getBucketName(), true);

        try {
            // The response is discarded, so success returns nothing and only a thrown exception
            // signals failure.
            executionHandler.execute(new ExecutionParams()
                    .withInput(multipartUploadRequest)
                    .withOperationName("multipart_upload")
                    .withRequestTransformer(new UploadMultipartTransformer(stratus.getVirtualHostName()))
            );
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 404:
                    // A 404 is treated as a missing bucket only when the error code is
                    // bucket_not_found. Every other 404, including one with no parsed error, is
                    // reported as an unknown upload id.
                    if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                        throw resourceNotFound(e.response(), formatApiName("multipart_upload") + "bucket [" + multipartUploadRequest.getMultipartInitializeResponse().getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                    } else {
                        throw resourceNotFound(e.response(), formatApiName("get_object") + "multipart upload is not found for this upload id [" + multipartUploadRequest.getMultipartInitializeResponse().getUploadId() + " in bucket [" + multipartUploadRequest.getMultipartInitializeResponse().getBucketName() + "]", e.serviceRequestId(), e.statusCode());
                    }
                case 409:
                    throw resourceConflicted(formatApiName("multipart_upload") + " object [" + multipartUploadRequest.getMultipartInitializeResponse().getKey() + "] already exists in bucket [" + multipartUploadRequest.getMultipartInitializeResponse().getBucketName() + "]", e.response());
                default:
                    throw e;
            }
        }
    }

    @Override
    public void completeMultipart(MultipartCompleteRequest multipartCompleteRequest) throws SdkException {
        NameValidator.validateBucketName(multipartCompleteRequest.getMultipartInitializeResponse().getBucketName(), true);

        try {
            NameValidator.validateKeyName(multipartCompleteRequest.getMultipartInitializeResponse().getKey(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("multipart_upload") + " invalid key name: " + e.getMessage());
        }

        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(multipartCompleteRequest)
                    .withOperationName("multipart_upload")
                    .withRequestTransformer(new RequestTransformer<MultipartCompleteRequest>() {
                        @Override
                        public Request transform(MultipartCompleteRequest multipartCompleteRequest) {
                            Request request = Request.builder().method(HttpMethod.PUT);
                            Url.Builder urlBuilder = createVHSEndpoint(multipartCompleteRequest.getMultipartInitializeResponse().getBucketName())
                                    .addEncodedPathSegments(multipartCompleteRequest.getMultipartInitializeResponse().getKey());
                            // Completion is addressed by the same bucket and key as
                            // initialization, plus the upload id that initialization returned.
                            urlBuilder.addEncodedQueryParameter("completeMultipart", null);
                            urlBuilder.addEncodedQueryParameter("uploadId", multipartCompleteRequest.getMultipartInitializeResponse().getUploadId());
                            if (multipartCompleteRequest.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", multipartCompleteRequest.organizationId().get());
                            }
                            request.url(urlBuilder.build());

                            // set headers
                            request.putHeader("overwrite", String.valueOf(multipartCompleteRequest.replaceExisting()));

                            // All three customer-encryption headers are sent together. Each getter
                            // must return a value, because a null algorithm would throw before the
                            // request is built.
                            if (multipartCompleteRequest.getSseCustomerEncryptionParams() != null) {
                                request.putHeader("sse-customer-algorithm", multipartCompleteRequest.getSseCustomerEncryptionParams().getSseCustomerAlgorithm().getType());
                                request.putHeader("sse-customer-key", multipartCompleteRequest.getSseCustomerEncryptionParams().getSseCustomerKey());
                                request.putHeader("sse-customer-key-sha256", multipartCompleteRequest.getSseCustomerEncryptionParams().getSseCustomerKeySha256());
                            }

                            return request;
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    })
            );
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 404:
                    if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                        throw resourceNotFound(e.response(), formatApiName("multipart_upload") + "bucket [" + multipartCompleteRequest.getMultipartInitializeResponse().getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                    } else {
                        throw resourceNotFound(e.response(), formatApiName("get_object") + "multipart upload is not found for this upload id [" + multipartCompleteRequest.getMultipartInitializeResponse().getUploadId() + " in bucket [" + multipartCompleteRequest.getMultipartInitializeResponse().getBucketName() + "]", e.serviceRequestId(), e.statusCode());
                    }
                case 409:
                    throw resourceConflicted(formatApiName("multipart_upload") + " object [" + multipartCompleteRequest.getMultipartInitializeResponse().getKey() + "] already exists in bucket [" + multipartCompleteRequest.getMultipartInitializeResponse().getBucketName() + "]", e.response());
                default:
                    throw e;
            }
        }
    }

    @Override
    public MultipartSummaryResponse getMultipartSummary(MultipartSummaryRequest multipartSummaryRequest) throws SdkException {
        NameValidator.validateBucketName(multipartSummaryRequest.getMultipartInitializeResponse().getBucketName(), true);

        try {
            NameValidator.validateKeyName(multipartSummaryRequest.getMultipartInitializeResponse().getKey(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("multipart_upload") + " invalid key name: " + e.getMessage());
        }

        try {
            // The summary body is buffered fully into memory before parsing, unlike getObject,
            // which streams it.
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(multipartSummaryRequest)
                    .withOperationName("multipart_upload")
                    .withRequestTransformer(new RequestTransformer<MultipartSummaryRequest>() {
                        @Override
                        public Request transform(MultipartSummaryRequest multipartSummaryRequest) {
                            Url.Builder urlBuilder = createVHSEndpoint(multipartSummaryRequest.getMultipartInitializeResponse().getBucketName())
                                    .addEncodedPathSegments(multipartSummaryRequest.getMultipartInitializeResponse().getKey());

                            urlBuilder.addEncodedQueryParameter("multipartSummary", null);
                            urlBuilder.addEncodedQueryParameter("uploadId", multipartSummaryRequest.getMultipartInitializeResponse().getUploadId());
                            if (multipartSummaryRequest.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", multipartSummaryRequest.organizationId().get());
                            }

                            return Request.builder()
                                    .method(HttpMethod.GET)
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    })
            );
            // The body is decoded as UTF-8 before being parsed as JSON.
            byte[] summary = IOUtils.toByteArray(response.content().orElse(null));
            return json.readString(new String(summary, StandardCharsets.UTF_8), MultipartSummaryResponse.class);
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 404:
                    if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                        throw resourceNotFound(e.response(), formatApiName("multipart_upload") + "bucket [" + multipartSummaryRequest.getMultipartInitializeResponse().getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                    } else {
                        throw resourceNotFound(e.response(), formatApiName("get_object") + "multipart upload is not found for this upload id [" + multipartSummaryRequest.getMultipartInitializeResponse().getUploadId() + " in bucket [" + multipartSummaryRequest.getMultipartInitializeResponse().getBucketName() + "]", e.serviceRequestId(), e.statusCode());
                    }
                case 409:
                    throw resourceConflicted(formatApiName("multipart_upload") + " object [" + multipartSummaryRequest.getMultipartInitializeResponse().getKey() + "] already exists in bucket [" + multipartSummaryRequest.getMultipartInitializeResponse().getBucketName() + "]", e.response());
                default:
                    throw e;
            }
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("get_cors") + " unable to unmarshall multipart initialize json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_cors") + " unable to read data from response body", e);
        }
    }

    @Override
    public StratusObject getObject(GetObjectRequest getObjectRequest) throws SdkException {
        // Only the bucket name is checked before sending; the key is passed through to the request
        // transformer as given.
        NameValidator.validateBucketName(getObjectRequest.getBucketName(), true);

        try {
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(getObjectRequest)
                    .withOperationName("get_object")
                    .withRequestTransformer(new GetObjectRequestTransformer(stratus.getVirtualHostName()))
            );

            // Object metadata is taken from the response before the body stream is attached.
            StratusObject.Builder stratusObjectBuilder = prepareFetchedObject(getObjectRequest.getBucketName(), getObjectRequest.getKey(), response);
            AbortableInputStream abortableInputStream;
            // A response without a body gets an empty stream, so the returned object always
            // carries a stream, and reading it hits end of stream at once.
            if (response.content().isPresent()) {
                abortableInputStream = response.content().get();
            } else {
                abortableInputStream = AbortableInputStream.create(new ByteArrayInputStream(new byte[]{}));
            }
            // The body is handed over unread, wrapped together with its response; nothing here
            // consumes or buffers it.
            stratusObjectBuilder.contentStream(new ContentInputStream(abortableInputStream, response));

            return stratusObjectBuilder.build();
        } catch (StratusServiceException e) {
            // Only 404 is remapped, split by the bucket_not_found error code into a missing bucket
            // or a missing key. Every other status is rethrown unchanged.
            if (e.statusCode() == 404) {
                if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    throw resourceNotFound(e.response(), formatApiName("get_object") + "bucket [" + getObjectRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                } else {
                    throw resourceNotFound(e.response(), formatApiName("get_object") + "object [" + getObjectRequest.getKey() + " does not exist in bucket [" + getObjectRequest.getBucketName() + "]", e.serviceRequestId(), e.statusCode());
                }
            }
            throw e;
        }
    }

    /**
     * Sends a DELETE to the bucket endpoint with featureName as a valueless query parameter and no
     * key path segment. bucketName is used as given, and only request's organizationId is read.
     */
    private <R extends StratusRequest> void removeBucketFeatureInternal(String apiName, String bucketName, String featureName, R request) throws SdkException {
        try {
            executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName(apiName)
                            .withRequestTransformer(new RequestTransformer<R>() {
                                @Override
                                public Request transform(R featureRequest) {
                                    Request requestBuilder = Request.builder().method(HttpMethod.DELETE);
                                    Url.Builder urlBuilder = createVHSEndpoint(bucketName)
                                            .addEncodedQueryParameter(featureName, null);
                                    if (featureRequest.organizationId().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("organizationId", featureRequest.organizationId().get());
                                    }
                                    requestBuilder.url(urlBuilder.build());
                                    return requestBuilder;
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.vhs;
                                }
                            })
            );
        } catch (StratusServiceException e) {
            // Any 404 here is reported as a missing bucket, whatever the error code says; other
            // statuses are rethrown unchanged.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), formatApiName(apiName) + "bucket [" + bucketName + "] does not exist", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }
}
