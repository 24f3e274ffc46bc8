package com.zoho.stratus.sdk;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.nebula.requests.AbortableInputStream;
import com.zoho.nebula.requests.HttpClient;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusErrorStructure;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.rest.exceptions.AccessForbiddenException;
import com.zoho.stratus.sdk.rest.exceptions.BadRequestException;
import com.zoho.stratus.sdk.rest.exceptions.ResourceConflictException;
import com.zoho.stratus.sdk.rest.exceptions.ResourceNotFoundException;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.BucketInactiveRetentionInfo;
import com.zoho.stratus.sdk.rest.model.DeleteBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectMetadataRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectMetadataResponse;
import com.zoho.stratus.sdk.rest.model.ImportStatus;
import com.zoho.stratus.sdk.rest.model.ImportStatusRequest;
import com.zoho.stratus.sdk.rest.model.ImportTask;
import com.zoho.stratus.sdk.rest.model.InitiateImportRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignUrlResponse;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Each operation validates the bucket name where one is given, builds its request in a
 * RequestTransformer, and maps 404 responses to either ResourceNotFoundException or an empty
 * Optional, depending on the service error code.
 */
public class StratusStorageImpl implements StratusStorage {
    private static final SdkLogger LOGGER = SdkLogger.loggerFor(StratusStorageImpl.class);

    private final Service stratus;
    private final Json json;
    private final HttpClient httpClient;
    private final ExecutionHandler executionHandler;
    private final Configuration configuration;
    /**
     * Guarded by the monitor of close(); it only ever goes from false to true.
     */
    private boolean closed;

    @Override
    public void putBucketInactiveRetention(final PutBucketInactiveRetentionRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        final byte[] bucketInactiveRetentionInfo;
        try {
            // The body is serialized before any request is sent, so a marshalling failure surfaces
            // as SdkLocalException with no network call. The captured bytes are wrapped in a new
            // stream each time the provider is called, so the body can be supplied more than once.
            bucketInactiveRetentionInfo = this.json.writeString(request.getbucketInactiveRetentionInfo()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            String sdkLocalExceptionMessage = String.format("%s unable to unmarshall inactive retention json",formatApiName("put_bucket_inactive_retention"));
            throw SdkLocalException.create(sdkLocalExceptionMessage, e);
        }
        try {
            this.executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("put_bucket_inactive_retention").
                    withRequestTransformer(new RequestTransformer<PutBucketInactiveRetentionRequest>(){

                        @Override
                        public Request transform(final PutBucketInactiveRetentionRequest request) {
                            // The inactiveRetention parameter is added with a null value, the same
                            // as in the get and delete calls. organizationId is appended only when
                            // the request carries one.
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName()).addEncodedQueryParameter("inactiveRetention", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.PUT).contentStreamProvider(() -> new ByteArrayInputStream(bucketInactiveRetentionInfo)).
                                    putHeader("content-type", "application/json").url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));

        } catch (final StratusServiceException e) {
            // Every 404 is reported as a missing bucket here; the error code is not consulted,
            // unlike get and delete.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), String.format("%s bucket [%s] does not exist", formatApiName("put_bucket_inactive_retention"), request.getBucketName()),
                        e.serviceRequestId(), e.statusCode());
            }
            // Status codes other than 404 propagate unchanged.
            throw e;
        }
    }

    @Override
    public Optional<BucketInactiveRetentionInfo> getBucketInactiveRetention(final GetBucketInactiveRetentionRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            final Response response = this.executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("get_bucket_inactive_retention").
                    withRequestTransformer(new RequestTransformer<GetBucketInactiveRetentionRequest>(){

                        @Override
                        public Request transform(final GetBucketInactiveRetentionRequest request) {
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName()).addEncodedQueryParameter("inactiveRetention", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));

            // An absent response body is treated as an error, not as an empty result; only a 404
            // produces an empty Optional.
            byte[] bucketInactiveRetentionInfo = IOUtils.toByteArray(response.content().orElseThrow(() -> {
                return SdkLocalException.builder().message("Response content cannot be empty").build();
            }));
            return Optional.of(json.readString(new String(bucketInactiveRetentionInfo, StandardCharsets.UTF_8), BucketInactiveRetentionInfo.class));
        } catch (final StratusServiceException e) {
            if (e.statusCode() == 404) {
                // Here a 404 is split on the service error code. bucket_not_found becomes
                // ResourceNotFoundException. Any other 404, or one with no parsed error body,
                // means no configuration exists and returns an empty Optional after a warning.
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    throw resourceNotFound(e.response(), String.format("%s bucket [%s] does not exist", formatApiName("get_bucket_inactive_retention"), request.getBucketName()),
                            e.serviceRequestId(), e.statusCode());
                }
                LOGGER.warning(String.format("%s inactive retention configuration does not exist for bucket [%s]", formatApiName("get_bucket_inactive_retention"), request.getBucketName()));
                return Optional.empty();
            }
            throw e;
        } catch (JsonException e) {
            String exceptionMessage = String.format("%s unable to unmarshall inactive retention json", formatApiName("get_bucket_inactive_retention"));
            throw SdkLocalException.create(exceptionMessage, e);
        } catch (IOException e) {
            String exceptionMessage = String.format("%s unable to read data from response body", formatApiName("get_bucket_inactive_retention"));
            throw SdkLocalException.create(exceptionMessage, e);
        }
    }

    @Override
    public void deleteBucketInactiveRetention(final DeleteBucketInactiveRetentionRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            this.executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("delete_bucket_inactive_retention").
                    withRequestTransformer(new RequestTransformer<DeleteBucketInactiveRetentionRequest>(){

                        @Override
                        public Request transform(final DeleteBucketInactiveRetentionRequest request) {
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName()).addEncodedQueryParameter("inactiveRetention",null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.DELETE).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (final StratusServiceException e) {
            if (e.statusCode() == 404) {
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    throw resourceNotFound(e.response(), String.format("%s bucket [%s] does not exist", formatApiName("delete_bucket_inactive_retention"), request.getBucketName()),
                            e.serviceRequestId(), e.statusCode());
                }
                // Unlike the get call, a missing configuration is thrown as
                // ResourceNotFoundException here, not returned as empty.
                throw resourceNotFound(e.response(), String.format("%s inactive retention configuration does not exist for bucket [%s]", formatApiName("delete_bucket_inactive_retention"), request.getBucketName()),
                        e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    @Override
    public Optional<GetObjectMetadataResponse> getObjectMetadata(final GetObjectMetadataRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            final GetObjectMetadataResponse getObjectMetadataResponse = this.executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("get_object_meta").
                    withRequestTransformer(new RequestTransformer<GetObjectMetadataRequest>(){

                        @Override
                        public Request transform(final GetObjectMetadataRequest request) {
                            // The key goes to an encoded-path method, so it is added as given and
                            // not encoded here. Only the bucket name is validated above, not the
                            // key.
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedPathSegments(request.getKey())
                                    .addEncodedQueryParameter("meta", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }), new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), GetObjectMetadataResponse.class));
            // The body is decoded by JsonResponseHandler using the configured JSON processor, so
            // no manual stream reading is needed here.
            return Optional.of(getObjectMetadataResponse);
        } catch (final StratusServiceException e) {
            if (e.statusCode() == 404) {
                // A 404 for a missing bucket is thrown; any other 404 returns an empty Optional
                // instead of an exception.
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    throw resourceNotFound(e.response(), String.format("%s bucket [%s] does not exist", formatApiName("get_object_meta"), request.getBucketName()),
                            e.serviceRequestId(), e.statusCode());
                }
                return Optional.empty();
            }
            throw e;
        }
    }

    @Override
    public Optional<ImportTask> initiateImport(final InitiateImportRequest request) throws SdkException {
        final byte[] requestJson;
        try {
            // The payload is serialized before the request is built, so a marshalling failure
            // produces SdkLocalException without a network call. No bucket-name validation runs
            // for this operation.
            requestJson = json.writeString(request.getImportPayload()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            String apiName = formatApiName("initiate_import");
            String exceptionMessage = apiName + "Import request json marshalling failed";
            throw SdkLocalException.create(exceptionMessage, e);
        }
        try {
            final Response response = executionHandler.execute(new ExecutionParams()
                                        .withInput(request)
                                        .withOperationName("initiate_import")
                                        .withRequestTransformer(new RequestTransformer<InitiateImportRequest>() {

                                            @Override
                                            public Request transform(InitiateImportRequest initiateImportRequest) {
                                                final Url.Builder urlBuilder = createServiceEndpoint()
                                                        .addEncodedPathSegments("v1/import");
                                                if (initiateImportRequest.organizationId().isPresent()) {
                                                    urlBuilder.addEncodedQueryParameter("organizationId", initiateImportRequest.organizationId().get());
                                                }
                                                return Request.builder()
                                                        .method(HttpMethod.POST)
                                                        .contentStreamProvider(() -> new ByteArrayInputStream(requestJson))
                                                        .putHeader("content-type", "application/json")
                                                        .url(urlBuilder.build());
                                            }

                                            @Override
                                            public EndpointType endpointType() {
                                                return EndpointType.service;
                                            }
                                        }));

            byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
            return Optional.ofNullable(json.readString(new String(responseContent, StandardCharsets.UTF_8), ImportTask.class));
        }

        catch (final StratusServiceException e) {
            if (e.statusCode() == 404) {
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    // The bucket named in this message comes from the payload's import
                    // destination, because the request has no bucket name of its own.
                    throw resourceNotFound(e.response(), formatApiName("initiate_import") +" bucket [" +
                            request.getImportPayload().getImportDestination().getZosBucket() + "] does not exist in target organization",
                            e.serviceRequestId(), e.statusCode());
                }
                // A 404 that is not bucket_not_found returns an empty Optional.
                return Optional.empty();
            }
            throw e;
        } catch (JsonException e) {
            String exceptionMessage = formatApiName("initiate_import") + " unable to unmarshall import task json";
            throw SdkLocalException.create(exceptionMessage, e);
        } catch (IOException e) {
            String exceptionMessage = formatApiName("initiate_import") + " unable to read data from response body";
            throw SdkLocalException.create(exceptionMessage, e);
        }
    }

    @Override
    public Optional<ImportStatus> getImportStatus(final ImportStatusRequest request) throws SdkException {
        try {
            final ImportStatus importStatus = executionHandler.execute(new ExecutionParams()
                            .withInput(request)
                            .withOperationName("import_status")
                            .withRequestTransformer(new RequestTransformer<ImportStatusRequest>() {

                                @Override
                                public Request transform(ImportStatusRequest importStatusRequest) {
                                    // taskId and bucket are added through the encoded-parameter
                                    // method, so they are sent as given without encoding here.
                                    final Url.Builder urlBuilder = createServiceEndpoint()
                                            .addEncodedPathSegments("v1/import")
                                            .addEncodedQueryParameter("taskId", importStatusRequest.getTaskId())
                                            .addEncodedQueryParameter("bucket", importStatusRequest.getBucketName());
                                    if (importStatusRequest.organizationId().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("organizationId", importStatusRequest.organizationId().get());
                                    }

                                    return Request.builder()
                                            .method(HttpMethod.GET)
                                            .url(urlBuilder.build());
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.service;
                                }
                            }),
                    new JsonResponseHandler<ImportStatus>(configuration.option(SdkOption.JSON_PROCESSOR), ImportStatus.class));
            return Optional.of(importStatus);
        } catch (final StratusServiceException e) {
            if (e.statusCode() == 404) {
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    throw resourceNotFound(e.response(), formatApiName("import_status") +" bucket [" + request.getBucketName() +"] does not exist in target organization",
                            e.serviceRequestId(), e.statusCode());
                }
                // A 404 that is not bucket_not_found means no status is available and returns an
                // empty Optional.
                return Optional.empty();
            }
            throw e;
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            httpClient.close();
        }
    }

    /**
     * Builds the virtual-hosted endpoint by prefixing the bucket name to the virtual host name.
     * For example, bucket "photos" gives host "photos." followed by getVirtualHostName(). The
     * bucket name becomes part of the host, which is why callers validate it first.
     */
    private Url.Builder createVHSEndpoint(String bucketName) {
        return Url.builder()
                .scheme("https")
                .host(bucketName + "." + stratus.getVirtualHostName());
    }

    /**
     * The service endpoint has no bucket in the host; the import calls pass the bucket in the body
     * or the query instead.
     */
    private Url.Builder createServiceEndpoint() {
        return Url.builder()
                .scheme("https")
                .host(stratus.getHostName());
    }

    /**
     * Turns a failed response into a StratusServiceException. The body is read in full once and
     * reused both for parsing and as the raw error payload. An empty body leaves message and error
     * unset, so callers must check error().isPresent() before reading an error code. If parsing
     * fails for any reason, including a Throwable, the raw body text becomes the message and no
     * StratusError is attached.
     */
    private StratusServiceException createServiceException(final Response response) {
        final int statusCode = response.statusCode();
        // The request id header may be absent, in which case the exception carries null.
        final String requestId = response.firstMatchingHeader("x-sts-request-id").orElse(null);
        final byte[] responseBody = responseBodyBytes(response.content());

        final StratusServiceException.Builder exceptionBuilder = StratusServiceException.builder()
                .response(response)
                .statusCode(statusCode)
                .serviceRequestId(requestId)
                .retryAfterSeconds(getRetryAfterSeconds(response));

        try {
            if (responseBody.length > 0) {
                final StratusErrorStructure errorStructure = json.readString(new String(responseBody, StandardCharsets.UTF_8),
                                                                    StratusErrorStructure.class);
                exceptionBuilder.message(errorStructure.message)
                        .error(StratusError.builder()
                                .errorCode(errorStructure.code)
                                .errorMessage(errorStructure.message)
                                .response(response)
                                .rawResponse(ByteBuffer.wrap(responseBody))
                                .build());
            }
        } catch (Throwable t) {
            exceptionBuilder.message(responseBody.length > 0 ? new String(responseBody, StandardCharsets.UTF_8) : null);
        }
        return exceptionBuilder.build();
    }

    /**
     * A missing stream yields a zero-length array, so callers only need a length check. A read
     * failure is logged and rethrown as SdkLocalException.
     */
    private byte[] responseBodyBytes(final Optional<AbortableInputStream> responseStream) {
        try {
            if (responseStream.isPresent()) {
                return IOUtils.toByteArray(responseStream.get());
            }
            return IOUtils.EMPTY_BYTE_ARRAY;
        } catch (final IOException e) {
            throw LOGGER.logExceptionAsError(SdkLocalException.create("unable to read response body", e));
        }
    }

    /**
     * Only the integer-seconds form of Retry-After is parsed. For example, "120" gives 120 and
     * "-5" gives -5. The date form, values with spaces, and anything beyond int range throw
     * NumberFormatException, which is caught here as IllegalArgumentException and yields null, the
     * same as a missing header.
     */
    private Integer getRetryAfterSeconds(final Response response) {
        final Optional<String> retryAfter = response.firstMatchingHeader("retry-after");
        if (retryAfter.isPresent()) {
            try {
                return Integer.parseInt(retryAfter.get(), 10);
            } catch (final IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps the operation name in brackets for message prefixes. For example, "get_object_meta"
     * becomes "[get_object_meta]".
     */
    private String formatApiName(final String apiName) {
        return "[" + apiName + "]";
    }

    /**
     * This overload reads the status code and request id from the response itself and does not
     * attach the response. The four-argument overload below takes them explicitly and does attach
     * it.
     */
    private ResourceNotFoundException resourceNotFound(final String message, final Response response) {
        return ResourceNotFoundException.builder()
                .message(message)
                .serviceRequestId(response.firstMatchingHeader("x-sts-request-id").orElse(null))
                .statusCode(response.statusCode())
                .build();
    }

    /**
     * This variant attaches the original response, so callers can still inspect headers and body
     * after catching.
     */
    private ResourceNotFoundException resourceNotFound(Response response, String errorMessage, String stsRequestId, int statusCode) {
        return ResourceNotFoundException.builder()
                .response(response)
                .message(errorMessage)
                .serviceRequestId(stsRequestId)
                .statusCode(statusCode)
                .build();
    }

    private ResourceConflictException resourceConflicted(Response response, String errorMessage, String stsRequestId, int statusCode) {
        return ResourceConflictException.builder()
                .response(response)
                .message(errorMessage)
                .serviceRequestId(stsRequestId)
                .statusCode(statusCode)
                .build();
    }

    /**
     * This variant takes the status and request id from the response and leaves the response off
     * the exception.
     */
    private ResourceConflictException resourceConflicted(final String message, final Response response) {
        return ResourceConflictException.builder()
                .message(message)
                .serviceRequestId(response.firstMatchingHeader("x-sts-request-id").orElse(null))
                .statusCode(response.statusCode())
                .build();
    }

    private BadRequestException badRequest(Response response, String errorMessage, String stsRequestId, int statusCode) {
        return BadRequestException.builder()
                .response(response)
                .message(errorMessage)
                .serviceRequestId(stsRequestId)
                .statusCode(statusCode)
                .build();
    }

    private AccessForbiddenException accessForbidden(Response response, String errorMessage, String stsRequestId, int statusCode) {
        return AccessForbiddenException.builder()
                .response(response)
                .message(errorMessage)
                .serviceRequestId(stsRequestId)
                .statusCode(statusCode)
                .build();
    }

    /**
     * Reads JSON response content into a map of String to Object.
     */
    private Map<String, Object> readJsonResponse(AbortableInputStream responseBody, String apiName) {
        // A new ObjectMapper is created on every call. throwSdkLocalException always throws, so
        // the return after it never runs and only satisfies Java's definite-return rule.
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(responseBody, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            throwSdkLocalException(apiName, "unable to read response body", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Extracts a PreSignUrlResponse from a JSON map.
     */
    private PreSignUrlResponse extractSignedUrl(Map<String, Object> jsonMap) {
        PreSignUrlResponse.Builder urlResponseBuilder = PreSignUrlResponse.builder();

        // A missing key leaves that field unset. A value that is not a String fails with
        // ClassCastException at the cast.
        if (jsonMap.containsKey("encodedUrl")) {
            urlResponseBuilder.setEncodedUrl((String) jsonMap.get("encodedUrl"));
        }

        if (jsonMap.containsKey("accessUrl")) {
            urlResponseBuilder.setAccessUrl((String) jsonMap.get("accessUrl"));
        }

        return urlResponseBuilder.build();
    }

    /**
     * Throws SdkLocalException with the given message.
     */
    private void throwSdkLocalException(String message) {
        throw SdkLocalException.create(message);
    }

    /**
     * Throws SdkLocalException with a cause and an API-specific message.
     */
    private void throwSdkLocalException(String apiName, String message, Throwable cause) {
        // The bracketed API name is joined to the message with no space between them. For example,
        // "x" and "unable" give "[x]unable".
        throw SdkLocalException.create(formatApiName(apiName) + message, cause);
    }
}
