package com.zoho.stratus.sdk;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.JsonPojo;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.BucketEncryption;
import com.zoho.stratus.sdk.rest.model.BucketIndexing;
import com.zoho.stratus.sdk.rest.model.BucketNotification;
import com.zoho.stratus.sdk.rest.model.BucketVersioning;
import com.zoho.stratus.sdk.rest.model.DeleteBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.DeleteIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.GetIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.ObjectsPreviewing;
import com.zoho.stratus.sdk.rest.model.Policy;
import com.zoho.stratus.sdk.rest.model.PutBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.RemoveBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.rest.model.SuspendBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.SuspendBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.SuspendObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.csp.DeleteBucketCspRequest;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Client implementation for the Stratus service. It performs
 * the request/response assembly for each operation and delegates
 * execution to the {@link ExecutionHandler}.
 */
public class StratusStorageImpl implements StratusStorage {
    /**
     * Used by the methods that build and parse bodies by hand (policies and notifications).
     */
    private final Json json;
    private final ExecutionHandler executionHandler;
    /**
     * Supplies the JSON processor for responses parsed through JsonResponseHandler.
     */
    private final Configuration configuration;

    @Override
    public Optional<Policy> getBucketPolicy(GetBucketPolicyRequest request) throws SdkException {
        // Validated before the try block, so a bad name fails locally before any request is built
        // and is not caught by the handlers below.
        NameValidator.validateBucketName(request.getBucketName(), true);

        try {
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("get_policy")
                    .withRequestTransformer(new RequestTransformer<GetBucketPolicyRequest>() {
                        @Override
                        public Request transform(GetBucketPolicyRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("policy", null);
                            // organizationId is added only when present; otherwise the query
                            // carries just the subresource key.
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.GET)
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            // Reports vhs to match the createVHSEndpoint builder used in
                            // transform; the two must agree for every bucket-scoped call.
                            return EndpointType.vhs;
                        }
                    }));
            // Any body the service sends is read fully into memory before parsing; a read failure
            // surfaces as the IOException case below.
            byte[] policy = IOUtils.toByteArray(response.content().orElse(null));
            // Wrapped with ofNullable so that a null result from readString becomes an empty
            // Optional instead of a NullPointerException.
            return Optional.ofNullable(json.readString(new String(policy, StandardCharsets.UTF_8), Policy.class));
        } catch (StratusServiceException e) {
            // Errors are told apart by the service error code, not the HTTP status. A missing
            // bucket becomes a resource-not-found error. A bucket with no policy yields an empty
            // Optional, so callers get "no policy" as a normal result. Any other service error, or
            // one without a parsed error body, falls through to the rethrow.
            if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                throw resourceNotFound(e.response(), formatApiName("get_policy") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            else if(e.error().isPresent() && ApiError.policy_not_configured == ApiError.forName(e.error().get().errorCode()))
                return Optional.empty();
            throw e;
        } catch (JsonException e) {
            // Only reached after the service answered successfully; the body was read but was not
            // valid Policy JSON.
            throw SdkLocalException.create(formatApiName("get_policy") + " unable to unmarshall policy json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_policy") + " unable to read data from response body", e);
        }
    }

    @Override
    public Optional<Policy> getIdentityPolicy(GetIdentityPolicyRequest request) throws SdkException {
        try {
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("get_identity_policy")
                    .withRequestTransformer(new RequestTransformer<GetIdentityPolicyRequest>() {
                        @Override
                        public Request transform(GetIdentityPolicyRequest request) {
                            // The policy name becomes one path segment after "v1/policies". For a
                            // policy named "p1" the path ends in "v1/policies/p1".
                            Url.Builder urlBuilder = createServiceEndpoint()
                                    .addEncodedPathSegments("v1/policies")
                                    .addEncodedPathSegment(request.getPolicyName());
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.GET)
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            // Reports service to match the createServiceEndpoint builder used for
                            // identity policies, which are not bucket-scoped.
                            return EndpointType.service;
                        }
                    }));
            byte[] policy = IOUtils.toByteArray(response.content().orElse(null));
            String json = new String(policy, StandardCharsets.UTF_8);
            return Optional.ofNullable(this.json.readString(new String(policy, StandardCharsets.UTF_8), Policy.class));
        } catch (StratusServiceException e) {
            // Every 404 is treated as "policy not found", whatever the error code in the body
            // says.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("get_identity_policy") + "no policy with name with id [" + request.getPolicyName() + "] found", e.serviceRequestId(), e.statusCode());
            throw e;
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("get_identity_policy") + " unable to unmarshall policy json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_identity_policy") + " unable to read data from response body", e);
        }
    }

    @Override
    public void deleteIdentityPolicy(DeleteIdentityPolicyRequest request) throws SdkException {
        try {
            // The response is not read; success is simply the absence of an exception.
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("delete_identity_policy")
                    .withRequestTransformer(new RequestTransformer<DeleteIdentityPolicyRequest>() {
                        @Override
                        public Request transform(DeleteIdentityPolicyRequest request) {
                            Url.Builder urlBuilder = createServiceEndpoint()
                                    .addEncodedPathSegments("v1/policies")
                                    .addEncodedPathSegment(request.getPolicyName());
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.DELETE)
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.service;
                        }
                    }));
        } catch (StratusServiceException e) {
            // Any 404 is reported as the named policy not being found.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("delete_identity_policy") + "policy [" + request.getPolicyName() + "] not found", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    @Override
    public void deleteCorsConfiguration(DeleteBucketCorsRequest request) throws SdkException {
        // Bucket name is checked locally before any network call.
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("delete_cors")
                    .withRequestTransformer(new RequestTransformer<DeleteBucketCorsRequest>() {
                        @Override
                        public Request transform(DeleteBucketCorsRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("cors", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.DELETE)
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            // Any 404 is reported as a missing bucket, even if the bucket exists but has no CORS
            // configuration.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("delete_cors") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    @Override
    public void deleteCspConfiguration(DeleteBucketCspRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("delete_csp")
                    .withRequestTransformer(new RequestTransformer<DeleteBucketCspRequest>() {
                        @Override
                        public Request transform(DeleteBucketCspRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("csp", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.DELETE)
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            // Same 404 mapping as delete_cors; a bucket without a CSP setting cannot be told apart
            // from a missing bucket.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("delete_csp") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    @Override
    public void putBucketVersioning(PutBucketVersioningRequest request) throws SdkException {
        // Versioning is addressed by the "versioning" query key; put, get and suspend must all use
        // the same key.
        putBucketFeatureInternal("put_versioning", request.getBucketName(), request, "versioning");
    }

    @Override
    public BucketVersioning getBucketVersioning(GetBucketVersioningRequest request) throws SdkException {
        return getBucketFeatureStatusInternal("get_versioning", request.getBucketName(), "versioning", request, BucketVersioning.class);
    }

    @Override
    public void suspendBucketVersioning(SuspendBucketVersioningRequest request) throws SdkException {
        removeBucketFeatureInternal("suspend_versioning", request.getBucketName(), "versioning", request);
    }

    @Override
    public void putObjectsPreviewing(PutObjectsPreviewingRequest request) throws SdkException {
        // Objects previewing uses the "preview" key, which differs from the operation names. Keep
        // it identical across put, get and suspend.
        putBucketFeatureInternal("put_objects_previewing", request.getBucketName(), request, "preview");
    }

    @Override
    public ObjectsPreviewing getObjectsPreviewing(GetObjectsPreviewingRequest request) throws SdkException {
        return getBucketFeatureStatusInternal("get_objects_previewing", request.getBucketName(), "preview", request, ObjectsPreviewing.class);
    }

    @Override
    public void suspendObjectsPreviewing(SuspendObjectsPreviewingRequest request) throws SdkException {
        removeBucketFeatureInternal("suspend_objects_previwing", request.getBucketName(), "preview", request);
    }

    @Override
    public void putBucketEncryption(PutBucketEncryptionRequest request) throws SdkException {
        // Encryption is enabled by the bare "encryption" key; no encryption settings are sent in a
        // body.
        putBucketFeatureInternal("put_encryption", request.getBucketName(), request, "encryption");

    }

    @Override
    public BucketEncryption getBucketEncryption(GetBucketEncryptionRequest request) throws SdkException {
        return getBucketFeatureStatusInternal("get_encryption", request.getBucketName(), "encryption", request, BucketEncryption.class);
    }

    @Override
    public void deleteBucketEncryption(RemoveBucketEncryptionRequest request) throws SdkException {
        removeBucketFeatureInternal("remove_encryption", request.getBucketName(), "encryption", request);
    }

    @Override
    public void putBucketNotification(PutBucketNotificationRequest request) throws SdkException {
        // Checked before marshalling, so an invalid name fails even before the notification JSON
        // is built.
        NameValidator.validateBucketName(request.getBucketName(), true);
        final byte[] notification;
        try {
            // Marshalled before execute, so a JSON failure is raised as a local exception and no
            // request is sent. The final byte array is shared with the stream provider below, and
            // each call of that provider opens a new stream over the same bytes.
            notification = json.writeString(request.getNotification()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("put_bucket_notification") + " Notification json marshalling failed", e);
        }
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("put_bucket_notification")
                    .withRequestTransformer(new RequestTransformer<PutBucketNotificationRequest>() {
                        @Override
                        public Request transform(PutBucketNotificationRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("notification", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.PUT)
                                    .contentStreamProvider(() -> new ByteArrayInputStream(notification))
                                    .putHeader("content-type", "application/json")
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            // Only 404 is mapped; every other status is rethrown unchanged.
            switch (e.statusCode()) {
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("put_bucket_notification") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        }
    }

    @Override
    public void deleteBucketNotification(DeleteBucketNotificationRequest request) throws SdkException {
        // Name is checked before the request is built.
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("delete_bucket_notification")
                    .withRequestTransformer(new RequestTransformer<DeleteBucketNotificationRequest>() {
                        @Override
                        public Request transform(DeleteBucketNotificationRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("notification", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.DELETE)
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            if(e.statusCode() == 404) {
                // A 404 here can mean either a missing bucket or a bucket without a notification
                // configuration; the error code picks the message. Both cases throw
                // resource-not-found, so callers can only tell them apart by the message.
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                    throw resourceNotFound(e.response(), formatApiName("delete_bucket_notification") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                else
                    throw resourceNotFound(e.response(), formatApiName("delete_bucket_notification") + "notification for bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    @Override
    public BucketNotification getBucketNotification(GetBucketNotificationRequest request) throws SdkException {
        // Name is checked before the request is built.
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("get_notification")
                    .withRequestTransformer(new RequestTransformer<GetBucketNotificationRequest>() {
                        @Override
                        public Request transform(GetBucketNotificationRequest request) {
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                    .addEncodedQueryParameter("notification", null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.GET)
                                    .url(urlBuilder
                                            .build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
            // Unlike get_policy, an absent body is not turned into null here; Optional.get()
            // throws NoSuchElementException if the response has no content, and that exception is
            // not caught below.
            byte[] bucketNotification = IOUtils.toByteArray(response.content().get());
            return json.readString(new String(bucketNotification, StandardCharsets.UTF_8), BucketNotification.class);
        } catch (StratusServiceException e) {
            // Any 404 is reported as a missing bucket.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("get_notification") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        } catch (JsonException e) {
            // The response arrived but could not be parsed as a BucketNotification.
            throw SdkLocalException.create(formatApiName("get_notification") + " unable to unmarshall Notifications json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_notification") + " unable to read data from response body", e);
        }
    }

    @Override
    public void putBucketIndexing(PutBucketIndexingRequest request) throws SdkException {
        // Indexing is addressed by the "indexing" query key, shared with get and suspend.
        putBucketFeatureInternal("put_indexing", request.getBucketName(), request, "indexing");
    }

    @Override
    public BucketIndexing getBucketIndexing(GetBucketIndexingRequest request) throws SdkException {
        return getBucketFeatureStatusInternal("get_indexing", request.getBucketName(), "indexing", request, BucketIndexing.class);
    }

    @Override
    public void suspendBucketIndexing(SuspendBucketIndexingRequest request) throws SdkException {
        // The suspend path deletes the same "indexing" key that put enables.
        removeBucketFeatureInternal("suspend_indexing", request.getBucketName(), "indexing", request);
    }

    // internal methods

    private <R extends StratusRequest, T extends JsonPojo> T getBucketFeatureStatusInternal(String apiName, final String bucketName, final String featureName, R request, Class<T> type) throws SdkException {
        // Shared GET for bucket feature settings (versioning, preview, encryption, indexing). The
        // response is parsed by a JsonResponseHandler built from the configured JSON_PROCESSOR
        // option rather than the json field, into the caller-supplied type. Any 404 is reported as
        // a missing bucket, so an unset feature cannot be told apart from a missing bucket on this
        // path.
        try {
            return executionHandler.execute(new ExecutionParams()
                            .withInput(request)
                            .withOperationName(apiName)
                            .withRequestTransformer(new RequestTransformer<R>() {
                                @Override
                                public Request transform(R request) {
                                    // bucketName and featureName come from the enclosing call, not
                                    // from the request object; only organizationId is read from
                                    // the request.
                                    Url.Builder urlBuilder = createVHSEndpoint(bucketName).addEncodedQueryParameter(featureName, null);
                                    if (request.organizationId().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                                    }
                                    return Request.builder()
                                            .method(HttpMethod.GET)
                                            .url(urlBuilder
                                                    .build());
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.vhs;
                                }
                            }),
                    new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), type));
        } catch (StratusServiceException e) {
            // Mapped the same way as in the put helper, so callers see one error shape for all
            // feature calls.
            if (e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName(apiName) + "bucket [" + bucketName + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    /**
     * Shared PUT that turns on a bucket feature. No body is sent; the feature key in the query
     * string and the HTTP method carry the whole request. For bucket "b1" and feature "indexing"
     * the query holds the bare "indexing" key, plus organizationId when the request has one.
     */
    private <R extends StratusRequest> void putBucketFeatureInternal(String apiName, final String bucketName, R request, String featureName) throws SdkException {
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName(apiName)
                    .withRequestTransformer(new RequestTransformer<R>() {
                        @Override
                        public Request transform(R request) {
                            // The bucket comes from the captured parameter, so the caller must
                            // pass the name that belongs to this request.
                            Url.Builder urlBuilder = createVHSEndpoint(bucketName).addEncodedQueryParameter(featureName, null);
                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.PUT)
                                    .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            // A 404 on enable is reported as a missing bucket; other failures pass through
            // untouched.
            if (e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName(apiName) + "bucket [" + bucketName + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }
}
