package com.zoho.stratus.sdk;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.json.Type;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.DeleteBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetWebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.ListIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.PutIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.UpdateIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.UserPolicy;
import com.zoho.stratus.sdk.rest.model.edgecache.DeleteEdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.EdgeCacheConfiguration;
import com.zoho.stratus.sdk.rest.model.edgecache.EdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.GetEdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.website.WebsiteConfiguration;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

/**
 * Storage operations sent through the ExecutionHandler. Each call pairs an operation name with a
 * transformer that builds the HTTP request and picks its endpoint type. Service errors are mapped
 * to specific exceptions, and local serialization or read failures become SdkLocalException.
 */
public class StratusStorageImpl implements StratusStorage
{
    /**
     * Converts request models to JSON and response bodies back to models.
     */
    private final Json json;
    /**
     * Sends every built request and raises StratusServiceException for service-side errors caught
     * below.
     */
    private final ExecutionHandler executionHandler;

	/**
	 * Stores a bucket's edge cache configuration with PUT. The JSON body comes from the request's
	 * EdgeCacheConfiguration.
	 */
	@Override
    public void putEdgeCacheConfiguration(EdgeCacheConfigurationRequest putEdgeCacheConfigurationRequest) throws SdkException
    {
        byte[] edgeCacheJsonBytes;
        try
        {
            // Serialized once, before execute, so a marshalling failure surfaces as an
            // SdkLocalException without any call to the service. The finished bytes are then
            // captured by the transformer below.
            edgeCacheJsonBytes = json.writeString(putEdgeCacheConfigurationRequest.getEdgeCacheConfiguration()).getBytes(StandardCharsets.UTF_8);
        }
        catch(JsonException e)
        {
            throw SdkLocalException.create(formatApiName("put_edge_cache_configuration") + "failed to generate byte array for edge cache configuration json", e);
        }
        try
        {
            executionHandler.execute
            (
                new ExecutionParams<EdgeCacheConfigurationRequest, Void>()
                    .withInput(putEdgeCacheConfigurationRequest)
                    .withOperationName("put_edge_cache_configuration")
                    .withRequestTransformer(new RequestTransformer<EdgeCacheConfigurationRequest>() {

                        @Override
                        public Request transform(EdgeCacheConfigurationRequest req) 
                        {
                            // The edge-cache query key is passed with a null value. Its name
                            // selects the bucket's edge cache configuration rather than the bucket
                            // itself.
                            Url.Builder urlBuilder = createVHSEndpoint(req.getBucketName()).addEncodedQueryParameter("edge-cache", null);
                            // organizationId is sent only when the request carries one; otherwise
                            // the parameter is left out.
                            if(req.organizationId().isPresent())
                            {
                                urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                            }
                            return Request.builder()
                                            .method(HttpMethod.PUT)
                                            .contentStreamProvider(() -> new ByteArrayInputStream(edgeCacheJsonBytes))
                                            .putHeader("content-type", "application/json")
                                            .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() 
                        {
                            // vhs matches the bucket-based URL that transform builds with
                            // createVHSEndpoint.
                            return EndpointType.vhs;
                        }
                    })
            );
        }
        catch(StratusServiceException e)
        {
            // Checks run in this order: 400, then 409, then the bucket_not_found code. A 400 that
            // carries bucket_not_found is reported as a bad request, not as a missing bucket.
            if (e.statusCode() == 400)
                throw badRequest(e.response(), e.getMessage(), e.serviceRequestId(), e.statusCode());
            if (e.statusCode() == 409)
                throw resourceConflicted(e.response(), formatApiName("put_edge_cache_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
            // The status code is not checked here, so bucket_not_found with any status other than
            // 400 or 409 becomes a not-found error naming the bucket.
            if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                throw resourceNotFound(e.response(), formatApiName("put_edge_cache_configuration") + "bucket [" + putEdgeCacheConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());

            // Every other service error is rethrown unchanged.
            throw e;
        }
    }

    /**
     * Reads a bucket's edge cache configuration. The result is empty when the bucket exists but
     * has none, and a not-found error is thrown when the bucket itself is missing.
     */
    @Override
    public Optional<EdgeCacheConfiguration> getEdgeCacheConfiguration(GetEdgeCacheConfigurationRequest getEdgeCacheConfigurationRequest) throws SdkException
    {
        try
        {
            Response response = executionHandler.execute
            (
                new ExecutionParams<GetEdgeCacheConfigurationRequest, Void>()
                        .withInput(getEdgeCacheConfigurationRequest)
                        .withOperationName("get_edge_cache_configuration")
                        .withRequestTransformer(new RequestTransformer<GetEdgeCacheConfigurationRequest>()
                        {
                            @Override
                            public Request transform(GetEdgeCacheConfigurationRequest req) 
                            {
                                Url.Builder urlBuilder = createVHSEndpoint(req.getBucketName()).addEncodedQueryParameter("edge-cache", null);
                                if(req.organizationId().isPresent())
                                {
                                    urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                                }
                                return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
                            }

                            @Override
                            public EndpointType endpointType() 
                            {
                                return EndpointType.vhs;
                            }
                        })
            );

            byte[] edgeCacheBytes = IOUtils.toByteArray(response.content().orElse(null));
            String edgeCacheConfigurationJson = new String(edgeCacheBytes);

            // ofNullable turns a null parse result into an empty Optional instead of failing.
            return Optional.ofNullable(json.readString(new String(edgeCacheConfigurationJson.getBytes(), StandardCharsets.UTF_8), EdgeCacheConfiguration.class));
        }
        catch (StratusServiceException e)
        {
            // Only a 404 is inspected. A 404 with bucket_not_found is an error, and any other 404
            // yields an empty result. Non-404 errors, including bucket_not_found under another
            // status, are rethrown.
            if(e.statusCode() == 404)
            {
                if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                    throw resourceNotFound(e.response(), formatApiName("get_edge_cache_configuration") + "bucket [" + getEdgeCacheConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                // A 404 for an existing bucket means no edge cache configuration is set
                return Optional.empty();
            }

            throw e;
        }
        catch (JsonException e)
        {
            throw SdkLocalException.create(formatApiName("get_edge_cache_configuration") + " unable to parse edge-cache configuration json from response", e);
        }
        catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_edge_cache_configuration") + " unable to read data from response body", e);
        }
    }

    /**
     * Changes a bucket's edge cache configuration with PATCH. Both a missing bucket and a missing
     * configuration surface as not-found errors.
     */
    @Override
    public void updateEdgeCacheConfiguration(EdgeCacheConfigurationRequest edgeCacheConfigurationRequest) throws SdkException
    {
        byte[] edgeCacheJsonBytes;
        try {
            edgeCacheJsonBytes = json.writeString(edgeCacheConfigurationRequest.getEdgeCacheConfiguration()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("update_edge_cache_configuration") + "failed to generate byte array for edge-cache configuration json", e);
        }
        try
        {
            executionHandler.execute
            (
                new ExecutionParams<EdgeCacheConfigurationRequest, Void>()
                    .withInput(edgeCacheConfigurationRequest)
                    .withOperationName("update_edge_cache_configuration")
                    .withRequestTransformer(new RequestTransformer<EdgeCacheConfigurationRequest>() 
                    {
                        @Override
                        public Request transform(EdgeCacheConfigurationRequest req) 
                        {
                            Url.Builder urlBuilder = createVHSEndpoint(req.getBucketName()).addEncodedQueryParameter("edge-cache", null);
                            if(req.organizationId().isPresent())
                            {
                                urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                            }
                            // Same body, headers and URL as putEdgeCacheConfiguration; only the
                            // method differs, PATCH instead of PUT.
                            return Request.builder().method(HttpMethod.PATCH)
                                            .contentStreamProvider(() -> new ByteArrayInputStream(edgeCacheJsonBytes))
                                            .putHeader("content-type", "application/json")
                                            .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType()
                        {
                            return EndpointType.vhs;
                        }
                    })
            );
        }
        catch (StratusServiceException e)
        {
            if(e.statusCode() == 400)
                throw badRequest(e.response(), formatApiName("update_edge_cache_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
            // Every 404 becomes a not-found error and only the message differs. With
            // bucket_not_found the message names the bucket; otherwise it carries the service
            // message.
            if(e.statusCode() == 404)
            {
                if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                    throw resourceNotFound(e.response(), formatApiName("update_edge_cache_configuration") + "bucket [" + edgeCacheConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                else 
                    throw resourceNotFound(e.response(), formatApiName("update_edge_cache_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            
            throw e;
        }
    }

    /**
     * Removes a bucket's edge cache configuration. A 404 of any kind is an error, not a no-op.
     */
    @Override
    public void deleteEdgeCacheConfiguration(DeleteEdgeCacheConfigurationRequest deleteEdgeCacheConfigurationRequest) throws SdkException
    {
        try
        {
            executionHandler.execute
            (
                new ExecutionParams<DeleteEdgeCacheConfigurationRequest, Void>()
                    .withInput(deleteEdgeCacheConfigurationRequest)
                    .withOperationName("delete_edge_cache_configuration")
                    .withRequestTransformer(new RequestTransformer<DeleteEdgeCacheConfigurationRequest>() 
                    {
                        @Override
                        public Request transform(DeleteEdgeCacheConfigurationRequest req) 
                        {
                            Url.Builder urlBuilder = createVHSEndpoint(req.getBucketName()).addEncodedQueryParameter("edge-cache", null);
                            if(req.organizationId().isPresent())
                            {
                                urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.DELETE).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType()
                        {
                            return EndpointType.vhs;
                        }
                    })
            );
        }
        catch(StratusServiceException e)
        {
            // As in update, any 404 is reported as not found, with the bucket named only for
            // bucket_not_found. Unlike get, a 404 is never turned into success.
            if(e.statusCode() == 404)
            {
                if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                    throw resourceNotFound(e.response(), formatApiName("delete_edge_cache_configuration") + "bucket [" + deleteEdgeCacheConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                else
                    throw resourceNotFound(e.response(), formatApiName("delete_edge_cache_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            
            throw e;
        }
    }

	/**
	 * Removes a bucket's policy after checking the bucket name locally.
	 */
	@Override
    public void deleteBucketPolicy(DeleteBucketPolicyRequest request) throws SdkException
    {
        // Checked before any request is built, so a malformed name fails locally with no call to
        // the service.
        NameValidator.validateBucketName(request.getBucketName(), true);

        try
        {
            executionHandler.execute
            (
                new ExecutionParams<DeleteBucketPolicyRequest, Void>()
                    .withInput(request)
                    .withOperationName("delete_bucket_policy")
                    .withRequestTransformer(new RequestTransformer<DeleteBucketPolicyRequest>()
                    {
                        @Override
                        public Request transform(DeleteBucketPolicyRequest req) 
                        {
                            // The policy query key, passed with a null value, points the DELETE at
                            // the bucket's policy rather than the bucket.
                            Url.Builder urlBuilder = createVHSEndpoint(req.getBucketName()).addEncodedQueryParameter("policy", null);
                            if(req.organizationId().isPresent())
                            {
                                urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.DELETE).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType()
                        {
                            return EndpointType.vhs;
                        }
                    })
            );
        }
        catch (StratusServiceException e)
        {
            switch (e.statusCode())
            {
                // Any 404 is reported as a missing bucket, whatever error code came with it.
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("delete_bucket_policy") + "bucket [" + request.getBucketName() +"] does not exist", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        }
    }

    /**
     * Creates a named identity policy on the service endpoint. The JSON body is built before the
     * request is sent.
     */
    @Override
    public void putIdentityPolicy(PutIdentityPolicyRequest request) throws SdkException 
    {
        byte[] policy;
        try 
        {
            policy = json.writeString(request.getPolicy()).getBytes(StandardCharsets.UTF_8);
        }
        catch (JsonException e) 
        {
            throw SdkLocalException.create(formatApiName("put_identity_policy") + " Policy json marshalling failed", e);
        }

        try 
        {
            executionHandler.execute
            (
                new ExecutionParams<PutIdentityPolicyRequest, Void>()
                    .withInput(request)
                    .withOperationName("put_identity_policy")
                    .withRequestTransformer(new RequestTransformer<PutIdentityPolicyRequest>() 
                    {
                        @Override
                        public Request transform(PutIdentityPolicyRequest req) 
                        {
                            // Identity policies use the service endpoint, not a bucket host. The
                            // name is appended as one path segment, so a policy named readers
                            // gives .../v1/policies/readers.
                            Url.Builder urlBuilder =  createServiceEndpoint().addEncodedPathSegments("v1/policies").addEncodedPathSegment(req.getPolicyName());
                            if(req.organizationId().isPresent())
                            {
                                urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.PUT)
                                            .contentStreamProvider(() -> new ByteArrayInputStream(policy))
                                            .putHeader("content-type", "application/json")
                                            .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType()
                        {
                            // service matches the URL that transform builds with
                            // createServiceEndpoint.
                            return EndpointType.service;
                        }
                    })
            );
        }
        catch (StratusServiceException e)
        {
            // Both mapped errors use fixed messages, and the service's own message is not
            // included. A 409 is reported as the policy name already existing.
            if(e.statusCode() == 409)
                throw resourceConflicted(e.response(), formatApiName("put_identity_policy") + "policy [" + request.getPolicyName() + "] already exists", e.serviceRequestId(), e.statusCode());
            else if(e.statusCode() == 400)
                throw badRequest(e.response(), formatApiName("put_identity_policy") + "invalid policy", e.serviceRequestId(), e.statusCode());
            else
                throw e;
        }
    }

    /**
     * Lists identity policies, scoped to an organization when one is given.
     */
    @Override
    public List<UserPolicy> listIdentityPolicy(ListIdentityPolicyRequest request)
    {
        try 
        {
            Response response = executionHandler.execute
            (
                new ExecutionParams<ListIdentityPolicyRequest, Void>()
                    .withInput(request)
                    .withOperationName("list_identity_policies")
                    .withRequestTransformer(new RequestTransformer<ListIdentityPolicyRequest>() 
                    {
                        @Override
                        public Request transform(ListIdentityPolicyRequest request)
                        {
                            Url.Builder url = createServiceEndpoint().addEncodedPathSegments("v1/policies");
                            if(request.organizationId().isPresent())
                            {
                                url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
                            return Request.builder()
                                    .method(HttpMethod.GET)
                                    .url(url.build());
                        }

                        @Override
                        public EndpointType endpointType() 
                        {
                            return EndpointType.service;
                        }
                    })
            );
            
            byte[] returnedList = IOUtils.toByteArray(response.content().orElse(null));
            // The body is decoded as UTF-8 and parsed into a list of UserPolicy.
            return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), new Type<List<UserPolicy>>() {});
        }
        catch (StratusServiceException e)
        {
            switch (e.statusCode())
            {
                case 400:
                    // A 400 here is reported as a missing organization. Any other status is
                    // rethrown unchanged.
                    throw badRequest(e.response(), formatApiName("list_identity_policies") + "Organization not found", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        }
        catch (IOException e) 
        {
            throw SdkLocalException.create(formatApiName("list_identity_policies") + " unable to read data from response body", e);
        }
    }

    /**
     * Updates a named identity policy with PATCH, sending the policy serialized as JSON.
     */
    @Override
    public void updateIdentityPolicy(UpdateIdentityPolicyRequest request) throws StratusServiceException 
    {
        byte[] policy;
        try 
        {
            policy = json.writeString(request.getPolicy()).getBytes(StandardCharsets.UTF_8);
        }
        catch (JsonException e) 
        {
            throw SdkLocalException.create(formatApiName("update_identity_policy") + " Policy json marshalling failed", e);
        }
        try 
        {
            executionHandler.execute
            (
                new ExecutionParams<UpdateIdentityPolicyRequest, Void>()
                    .withInput(request)
                    .withOperationName("update_identity_policy")
                    .withRequestTransformer(new RequestTransformer<UpdateIdentityPolicyRequest>() 
                    {
                        @Override
                        public Request transform(UpdateIdentityPolicyRequest req) 
                        {
                            Url.Builder urlBuilder =  createServiceEndpoint().addEncodedPathSegments("v1/policies").addEncodedPathSegment(req.getPolicyName());
                            if(req.organizationId().isPresent())
                            {
                                urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.PATCH)
                                            .contentStreamProvider(() -> new ByteArrayInputStream(policy))
                                            .putHeader("content-type", "application/json")
                                            .url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType()
                        {
                            return EndpointType.service;
                        }
                    })
            );
        }
        catch (StratusServiceException e)
        {
            // A 404 is reported as the named policy not existing, and a 400 as an invalid policy
            // body. Other statuses are rethrown.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("update_identity_policy") + "policy [" + request.getPolicyName() + "] not found", e.serviceRequestId(), e.statusCode());
            else if(e.statusCode() == 400)
                throw badRequest(e.response(), formatApiName("update_identity_policy") + "invalid policy", e.serviceRequestId(), e.statusCode());
            else
                throw e;
        }
    }

    /**
     * Reads a bucket's website configuration. The result is empty when the service reports
     * website_not_configured.
     */
    @Override
    public Optional<WebsiteConfiguration> getWebsiteConfiguration(GetWebsiteConfigurationRequest request) throws SdkException
    {
       
        // Validated before the request is built, so a malformed name never reaches the service.
        NameValidator.validateBucketName(request.getBucketName(), true);
        try
        {
            Response response = executionHandler.execute
            (
                new ExecutionParams<GetWebsiteConfigurationRequest, Void>()
                    .withInput(request)
                    .withOperationName("get_website_configuration")
                    .withRequestTransformer(new RequestTransformer<GetWebsiteConfigurationRequest>() {

                        @Override
                        public Request transform(GetWebsiteConfigurationRequest req) 
                        {
                            // The website query key, passed with a null value, selects the
                            // bucket's website configuration.
                            Url.Builder urlBuilder = createVHSEndpoint(req.getBucketName()).addEncodedQueryParameter("website", null);
                            if(req.organizationId().isPresent())
                            {
                                urlBuilder.addEncodedQueryParameter("organizationId", req.organizationId().get());
                            }
                            return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType()
                        {
                            return EndpointType.vhs;
                        }
                    })
            );

            byte[] website = IOUtils.toByteArray(response.content().orElse(null));
            String websiteConfigurationJson = new String(website);
            return Optional.ofNullable(json.readString(new String(website, StandardCharsets.UTF_8), WebsiteConfiguration.class));
        }
        catch (StratusServiceException e)
        {
            // Error codes are compared regardless of status. bucket_not_found becomes an error,
            // while website_not_configured yields an empty result. Any other error is rethrown.
            if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                throw resourceNotFound(e.response(), formatApiName("get_website_configuration") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            if(e.error().isPresent() && ApiError.website_not_configured == ApiError.forName(e.error().get().errorCode()))
            {
                return Optional.empty();
            }
            
            throw e;
        }
        catch (JsonException e)
        {
            throw SdkLocalException.create(formatApiName("get_website_configuration") + " unable to unmarshall website configuration json", e);
        } 
        catch (IOException e)
        {
            throw SdkLocalException.create(formatApiName("get_website_configuration") + " unable to read data from response body", e);
        }
    }
}
