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
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.json.Type;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.rest.exceptions.IllegalBucketNameException;
import com.zoho.stratus.sdk.rest.exceptions.ResourceConflictException;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.Bucket;
import com.zoho.stratus.sdk.rest.model.BucketInfo;
import com.zoho.stratus.sdk.rest.model.BucketListing;
import com.zoho.stratus.sdk.rest.model.BucketMetricsResult;
import com.zoho.stratus.sdk.rest.model.CORSConfiguration;
import com.zoho.stratus.sdk.rest.model.CreateBucketRequest;
import com.zoho.stratus.sdk.rest.model.CreateTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketRequest;
import com.zoho.stratus.sdk.rest.model.DeleteTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketMetricsRequest;
import com.zoho.stratus.sdk.rest.model.GetTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.HeadBucketRequest;
import com.zoho.stratus.sdk.rest.model.ListBucketsInBatches;
import com.zoho.stratus.sdk.rest.model.ListBucketsRequest;
import com.zoho.stratus.sdk.rest.model.ListTrustedSignersRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.TrustedSigner;
import com.zoho.stratus.sdk.utils.IOUtils;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The default implementation of the StratusStorage interface.
 */
public class StratusStorageImpl implements StratusStorage {

    /**
     * One logger for the class; used here only to note a missing bucket at debug level.
     */
    private static final SdkLogger LOGGER = SdkLogger.loggerFor(StratusStorageImpl.class);

    /**
     * Parses or writes the bodies this class handles itself: trusted-signer and bucket lists,
     * created bucket info and CORS documents.
     */
    private final Json json;

    private final ExecutionHandler executionHandler;

    /**
     * Supplies the JSON processor given to each JsonResponseHandler, so those responses are mapped
     * without the json field.
     */
    private final Configuration configuration;

    /**
     * Sends a PUT to v1/trusted-signers/{signerName}. No response handler is given, so a
     * successful call returns nothing and only failures surface.
     */
    @Override
    public void createTrustedSigner(CreateTrustedSignerRequest request) throws SdkException {
        executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("create_trusted_signer")
                .withRequestTransformer(new RequestTransformer<CreateTrustedSignerRequest>() {
                    @Override
                    public Request transform(CreateTrustedSignerRequest request) {
                        final Url.Builder url = createServiceEndpoint()
                                .addEncodedPathSegments("v1/trusted-signers")
                                .addEncodedPathSegment(request.getSignerName());

                        // organizationId is optional and is left off the query entirely when
                        // absent. The cast is needed because the Optional's value is not typed as
                        // String here. Every operation below handles it the same way.
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                        }

                        return Request.builder()
                                .method(HttpMethod.PUT)
                                .url(url.build());
                    }

                    // Trusted-signer operations use the service endpoint, not the bucket-addressed
                    // one.
                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                }));
    }

    /**
     * Sends a GET for a single signer and maps the body straight to TrustedSigner through
     * JsonResponseHandler.
     */
    @Override
    public TrustedSigner getTrustedSigner(GetTrustedSignerRequest request) throws SdkException, IOException {
        return executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("get_trusted_signer")
                .withRequestTransformer(new RequestTransformer<GetTrustedSignerRequest>() {
                    @Override
                    public Request transform(GetTrustedSignerRequest request) {
                        final Url.Builder urlBuilder = createServiceEndpoint()
                                .addEncodedPathSegments("v1/trusted-signers")
                                .addEncodedPathSegment(request.getSignerName());

                        if (request.organizationId().isPresent()) {
                            urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                        }

                        return Request.builder()
                                .method(HttpMethod.GET)
                                .url(urlBuilder.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                }), new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), TrustedSigner.class));
    }

    /**
     * Sends a GET to v1/trusted-signers and parses the whole body here as a list.
     */
    @Override
    public List<TrustedSigner> listTrustedSigners(ListTrustedSignersRequest request) throws SdkException {
        final Response response = executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("list_trusted_signers")
                .withRequestTransformer(new RequestTransformer<ListTrustedSignersRequest>() {
                    @Override
                    public Request transform(ListTrustedSignersRequest request) {
                        final Url.Builder url = createServiceEndpoint()
                                .addEncodedPathSegments("v1/trusted-signers");

                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                        }
                        return Request.builder()
                                .method(HttpMethod.GET)
                                .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                }));
        try {
            // get() requires a body. An empty Optional throws NoSuchElementException, which
            // neither catch below turns into an SdkLocalException.
            byte[] returnedList = IOUtils.toByteArray((InputStream) response.content().get());
            // The empty anonymous subclass keeps the List<TrustedSigner> type argument available
            // at run time, which a plain class literal cannot carry.
            Type targetClassType = new Type<List<TrustedSigner>>() {
            };
            // The body is decoded as UTF-8 before parsing.
            return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), targetClassType);
        } catch (JsonException e) {
            // A body that arrives but does not parse is reported locally with the operation name,
            // not as a service error.
            throw SdkLocalException.create(formatApiName("list_trusted_signers") + " unable to transform JSON response", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_trusted_signers") + " unable to read data from response body", e);
        }
    }

    /**
     * Sends a DELETE for one signer by name.
     */
    @Override
    public void deleteTrustedSigner(DeleteTrustedSignerRequest request) throws SdkException {
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("delete_trusted_signer")
                    .withRequestTransformer(new RequestTransformer<DeleteTrustedSignerRequest>() {
                        @Override
                        public Request transform(DeleteTrustedSignerRequest request) {
                            final Url.Builder url = createServiceEndpoint()
                                    .addEncodedPathSegments("v1/trusted-signers")
                                    .addEncodedPathSegment(request.getSignerName());

                            if (request.organizationId().isPresent()) {
                                url.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                            }

                            return Request.builder()
                                    .method(HttpMethod.DELETE)
                                    .url(url.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.service;
                        }
                    }));
        } catch (StratusServiceException e) {
            // A 404 becomes a not-found error naming the signer. The request id and status code
            // are kept so the failure can still be traced.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(),
                        "signer [" + request.getSignerName() + "] does not exist",
                        e.serviceRequestId(),
                        e.statusCode());
            }
            // Other service errors pass through unchanged.
            throw e;
        }
    }

    /**
     * Validates the name, creates the bucket with a PUT on its own endpoint, and returns the
     * bucket the service describes.
     */
    @Override
    public Bucket createBucket(CreateBucketRequest request) throws SdkException {
        try {
            // The name is checked before any request is built, so an invalid name never reaches
            // the service.
            NameValidator.validateBucketName(request.getBucketName(), true);
        } catch (IllegalArgumentException e) {
            // The validator's message is kept, prefixed with the operation name, under a
            // bucket-specific exception type.
            throw new IllegalBucketNameException(formatApiName("create_bucket") + " " + e.getMessage());
        }

        try {
            final Response createBucketResponse = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("create_bucket")
                    .withRequestTransformer(new RequestTransformer<CreateBucketRequest>() {
                        @Override
                        public Request transform(CreateBucketRequest request) {
                            // The bucket name is part of the endpoint itself, which is why these
                            // operations use the vhs endpoint type.
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName());

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                            }

                            final Request httpRequest = Request.builder()
                                    .method(HttpMethod.PUT)
                                    .url(urlBuilder.build());

                            // All five feature flags are always sent, as "true" or "false", so the
                            // bucket never relies on defaults for them.
                            httpRequest.appendHeader("default-encryption", String.valueOf(request.enableDefaultEncryption()));
                            httpRequest.appendHeader("versioning", String.valueOf(request.enableObjectVersioning()));
                            httpRequest.appendHeader("indexing", String.valueOf(request.enableObjectIndexing()));
                            httpRequest.appendHeader("preview", String.valueOf(request.enablePreview()));
                            httpRequest.appendHeader("partitioning", String.valueOf(request.enablePartitioning()));

                            // canned-policy is optional. When it is unset the header is left off,
                            // and when set its toString form is sent.
                            if (request.getCannedPolicy() != null) {
                                httpRequest.appendHeader("canned-policy", request.getCannedPolicy().toString());
                            }
                            return httpRequest;
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));

            // The service returns the created bucket's info. It is parsed into BucketInfo and
            // handed back as an immutable Bucket.
            byte[] responseInBytes = IOUtils.toByteArray((InputStream) createBucketResponse.content().orElse(null));
            return json.readString(new String(responseInBytes, StandardCharsets.UTF_8), BucketInfo.class).toImmutableBucket();
        } catch (StratusServiceException e) {
            // A 409 means the name is already taken and is reported as a conflict naming the
            // bucket.
            if (e.statusCode() == 409) {
                throw ResourceConflictException.builder()
                        .message("bucket [" + request.getBucketName() + "] already exists")
                        .serviceRequestId(e.serviceRequestId())
                        .response(e.response())
                        .statusCode(e.statusCode())
                        .build();
            }
            throw e;
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("create_bucket") + " unable to read data from response body", e);
        }

    }

    /**
     * Deletes a bucket. force=true is sent only when forceEmpty() is set.
     */
    @Override
    public void deleteBucket(DeleteBucketRequest request) throws SdkException {
        // Unlike createBucket, a validation failure here is not wrapped in
        // IllegalBucketNameException.
        NameValidator.validateBucketName(request.getBucketName(), true);

        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("delete_bucket")
                    .withRequestTransformer(new RequestTransformer<DeleteBucketRequest>() {
                        @Override
                        public Request transform(DeleteBucketRequest request) {
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName());

                            // When forceEmpty() is false the parameter is omitted rather than sent
                            // as "false".
                            if (request.forceEmpty()) {
                                urlBuilder.addEncodedQueryParameter("force", "true");
                            }

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                            }

                            return Request.builder()
                                    .method(HttpMethod.DELETE)
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(),
                        "bucket [" + request.getBucketName() + "] does not exist",
                        e.serviceRequestId(),
                        e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Checks whether a bucket exists. A 404 gives an empty Optional instead of an exception.
     */
    @Override
    public Optional<Bucket> headBucket(HeadBucketRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);

        try {
            final Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("head_bucket")
                    .withRequestTransformer(new RequestTransformer<HeadBucketRequest>() {
                        @Override
                        public Request transform(HeadBucketRequest request) {
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName());

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                            }

                            return Request.builder()
                                    .method(HttpMethod.HEAD)
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));

            // Only 200 counts as existing. Any other status that execute returns normally is
            // turned into a service exception here.
            if (response.statusCode() != 200) {
                throw createServiceException(response);
            }
            // HEAD carries no body, so the returned Bucket holds only the requested name.
            return Optional.of(Bucket.builder(request.getBucketName()).build());
        } catch (StratusServiceException e) {
            // A missing bucket is an expected answer for this call, so it is logged at debug level
            // and not thrown.
            if (e.statusCode() == 404) {
                // The supplier form builds the message only when debug logging is on.
                LOGGER.debug(() -> String.format("bucket [%s] does not exist", request.getBucketName()));
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * Lists every bucket in one call. listBucketsInBatches pages through them instead.
     */
    @Override
    public List<Bucket> listBuckets(ListBucketsRequest request) throws SdkException {
        final Response response = executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("list_buckets")
                .withRequestTransformer(new RequestTransformer<ListBucketsRequest>() {
                    @Override
                    public Request transform(ListBucketsRequest request) {
                        // This path has no version prefix, unlike v2/buckets used by
                        // listBucketsInBatches.
                        final Url.Builder urlBuilder = createServiceEndpoint()
                                .addEncodedPathSegment("buckets");

                        if (request.organizationId().isPresent()) {
                            urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                        }

                        return Request.builder()
                                .method(HttpMethod.GET)
                                .url(urlBuilder.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                }));
        try {
            byte[] returnedList = IOUtils.toByteArray((InputStream) response.content().orElse(null));
            Type targetClassType = new Type<List<BucketInfo>>() {
            };
            List<BucketInfo> bucketInfo = json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), targetClassType);
            // Each BucketInfo becomes an immutable Bucket. An empty JSON array gives an empty
            // list.
            List<Bucket> buckets = new ArrayList<>();
            for (BucketInfo info : bucketInfo) {
                buckets.add(info.toImmutableBucket());
            }
            return buckets;
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("list_buckets") + " unable to transform JSON response", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_buckets") + " unable to read data from response body", e);
        }
    }

    /**
     * Fetches one page of buckets from v2/buckets.
     */
    @Override
    public BucketListing listBucketsInBatches(ListBucketsInBatches request) throws SdkException {

        try {

            return executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("list_bucket_in_batches")
                    .withRequestTransformer(new RequestTransformer<ListBucketsInBatches>() {
                        @Override
                        public Request transform(ListBucketsInBatches request) {
                            final Url.Builder urlBuilder = createServiceEndpoint()
                                    .addEncodedPathSegments("v2/buckets");

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                            }

                            // maxBuckets is sent only when set, so the service applies its own
                            // page size otherwise.
                            if (Objects.nonNull(request.getMaxBuckets())) {
                                urlBuilder.addEncodedQueryParameter("maxBuckets", String.valueOf(request.getMaxBuckets()));
                            }

                            // The continuation token is sent only when Strings.hasLength accepts
                            // it.
                            if (Strings.hasLength(request.getContinuationToken())) {
                                urlBuilder.addEncodedQueryParameter("continuationToken", request.getContinuationToken());
                            }

                            return Request.builder()
                                    .method(HttpMethod.GET)
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.service;
                        }
                    }), new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), BucketListing.class));

        } catch (StratusServiceException e) {
            // Any 400 from this call is reported as a rejected continuation token, with the
            // service message appended.
            if (e.statusCode() == 400) {
                throw badRequest(e.response(),
                        formatApiName("list_bucket_in_batches") + "invalid continuation token passed " + e.getMessage(),
                        e.serviceRequestId(),
                        e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Reads metrics for one bucket from its own endpoint.
     */
    @Override
    public BucketMetricsResult getBucketMetrics(GetBucketMetricsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);

        return executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("get_trusted_signer")
                .withRequestTransformer(new RequestTransformer<GetBucketMetricsRequest>() {
                    @Override
                    public Request transform(GetBucketMetricsRequest request) {
                        // metrics is added with a null value, so the key carries no value.
                        final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                .addEncodedQueryParameter("metrics", null);

                        if (request.organizationId().isPresent()) {
                            urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                        }

                        // metricsType is sent only when it is non-null and non-empty, so an empty
                        // string is treated like no type.
                        if (Objects.nonNull(request.getMetricsType()) && !request.getMetricsType().isEmpty()) {
                            urlBuilder.addEncodedQueryParameter("metricsType", request.getMetricsType());
                        }

                        return Request.builder()
                                .method(HttpMethod.GET)
                                .url(urlBuilder.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.vhs;
                    }
                }), new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), BucketMetricsResult.class));

    }

    /**
     * Stores a bucket's CORS rules with a PUT of their JSON form.
     */
    @Override
    public void putCorsConfiguration(PutBucketCorsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);

        byte[] cors;
        // The rules are serialized before any request is made, so a marshalling failure is
        // reported locally and nothing is sent.
        try {
            cors = json.writeString(request.getCors()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("put_cors") + " CORS json marshalling failed", e);
        }
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("put_cors")
                    .withRequestTransformer(new RequestTransformer<PutBucketCorsRequest>() {
                        @Override
                        public Request transform(PutBucketCorsRequest request) {
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("cors", null);

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                            }
                            // Each call to the provider opens a fresh stream over the same bytes,
                            // so the body can be supplied more than once.
                            return Request.builder()
                                    .method(HttpMethod.PUT)
                                    .contentStreamProvider(() -> new ByteArrayInputStream(cors))
                                    .putHeader("content-type", "application/json")
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));

        } catch (StratusServiceException e) {
            // A 404 means the bucket itself is missing and is reported as not found, naming the
            // bucket.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(),
                        formatApiName("put_cors") + "bucket [" + request.getBucketName() + "] does not exist",
                        e.serviceRequestId(),
                        e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Reads a bucket's CORS rules and parses the JSON body into CORSConfiguration.
     */
    @Override
    public CORSConfiguration getCorsConfiguration(GetBucketCorsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);

        try {
            final Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("get_cors")
                    .withRequestTransformer(new RequestTransformer<GetBucketCorsRequest>() {
                        @Override
                        public Request transform(GetBucketCorsRequest request) {
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("cors", null);

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", (String) request.organizationId().get());
                            }

                            return Request.builder()
                                    .method(HttpMethod.GET)
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));

            // The body is decoded as UTF-8 before parsing.
            byte[] cors = IOUtils.toByteArray((InputStream) response.content().orElse(null));
            return json.readString(new String(cors, StandardCharsets.UTF_8), CORSConfiguration.class);
        } catch (StratusServiceException e) {
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(),
                        formatApiName("get_cors") + "bucket [" + request.getBucketName() + "] does not exist",
                        e.serviceRequestId(),
                        e.statusCode());
            }
            throw e;
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("get_cors") + " unable to unmarshall CORS json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_cors") + " unable to read data from response body", e);
        }
    }

}
