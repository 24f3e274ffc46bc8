package com.zoho.stratus.sdk;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.nebula.requests.AbortableInputStream;
import com.zoho.nebula.requests.HttpClient;
import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.JsonPojo;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.ResponseTransformer;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusErrorStructure;
import com.zoho.stratus.sdk.core.exception.StratusSdkException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.http.internal.HttpHeaders;
import com.zoho.stratus.sdk.core.io.ContentInputStream;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.json.Type;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.io.Sink;
import com.zoho.stratus.sdk.rest.exceptions.AccessForbiddenException;
import com.zoho.stratus.sdk.rest.exceptions.BadRequestException;
import com.zoho.stratus.sdk.rest.exceptions.IllegalBucketNameException;
import com.zoho.stratus.sdk.rest.exceptions.IllegalObjectNameException;
import com.zoho.stratus.sdk.rest.exceptions.ResourceConflictException;
import com.zoho.stratus.sdk.rest.exceptions.ResourceNotFoundException;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionHandlerImpl;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.http.transform.DeleteObjectsRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.GetObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.HeadObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.ListObjectsRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.ListTrashedObjectsRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.PutObjectRequestTransformer;
import com.zoho.stratus.sdk.rest.http.transform.UploadMultipartTransformer;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.rest.model.AddOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.AddUsersToGroupsRequest;
import com.zoho.stratus.sdk.rest.model.AttachPoliciesToGroups;
import com.zoho.stratus.sdk.rest.model.AttachPolicyToUsersRequest;
import com.zoho.stratus.sdk.rest.model.Bucket;
import com.zoho.stratus.sdk.rest.model.BucketEncryption;
import com.zoho.stratus.sdk.rest.model.BucketInactiveRetentionInfo;
import com.zoho.stratus.sdk.rest.model.BucketIndexing;
import com.zoho.stratus.sdk.rest.model.BucketInfo;
import com.zoho.stratus.sdk.rest.model.BucketListing;
import com.zoho.stratus.sdk.rest.model.BucketMetricsResult;
import com.zoho.stratus.sdk.rest.model.BucketNotification;
import com.zoho.stratus.sdk.rest.model.BucketVersioning;
import com.zoho.stratus.sdk.rest.model.CORSConfiguration;
import com.zoho.stratus.sdk.rest.model.CloseOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.CompressionType;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.CopyObjectAcrossBuckets;
import com.zoho.stratus.sdk.rest.model.CopyObjectRequest;
import com.zoho.stratus.sdk.rest.model.CopyObjectStatus;
import com.zoho.stratus.sdk.rest.model.CopyObjectStatusRequest;
import com.zoho.stratus.sdk.rest.model.CopyObjectTaskResponse;
import com.zoho.stratus.sdk.rest.model.CreateBucketRequest;
import com.zoho.stratus.sdk.rest.model.CreateGroupRequest;
import com.zoho.stratus.sdk.rest.model.CreateOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.CreateTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketRequest;
import com.zoho.stratus.sdk.rest.model.DeleteGroupRequest;
import com.zoho.stratus.sdk.rest.model.DeleteIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectStatus;
import com.zoho.stratus.sdk.rest.model.DeleteObjectStatusRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectTaskResponse;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsStatus;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsStatusRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsTask;
import com.zoho.stratus.sdk.rest.model.DeleteTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.DeleteUserInvitationRequest;
import com.zoho.stratus.sdk.rest.model.DeleteUserMetaDataRequest;
import com.zoho.stratus.sdk.rest.model.DeleteWebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketMetricsRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.GetGroupDetailsRequest;
import com.zoho.stratus.sdk.rest.model.GetIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectMetadataRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectMetadataResponse;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.GetOrganizationUserInvitationsRequest;
import com.zoho.stratus.sdk.rest.model.GetTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.GetWebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.Group;
import com.zoho.stratus.sdk.rest.model.GroupPolicy;
import com.zoho.stratus.sdk.rest.model.GroupsListing;
import com.zoho.stratus.sdk.rest.model.HeadBucketRequest;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.ImportStatus;
import com.zoho.stratus.sdk.rest.model.ImportStatusRequest;
import com.zoho.stratus.sdk.rest.model.ImportTask;
import com.zoho.stratus.sdk.rest.model.InitiateImportRequest;
import com.zoho.stratus.sdk.rest.model.Invitations;
import com.zoho.stratus.sdk.rest.model.InviteUsersToOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.ListBucketsInBatches;
import com.zoho.stratus.sdk.rest.model.ListBucketsRequest;
import com.zoho.stratus.sdk.rest.model.ListGroupPoliciesRequest;
import com.zoho.stratus.sdk.rest.model.ListGroupUsersRequest;
import com.zoho.stratus.sdk.rest.model.ListGroupsRequest;
import com.zoho.stratus.sdk.rest.model.ListIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.ListInternalOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfBucketsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfObjectsRequestV2;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfTrashedObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfVersionsRequest;
import com.zoho.stratus.sdk.rest.model.ListObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.ListOrganizationsRequest;
import com.zoho.stratus.sdk.rest.model.ListTrashedObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListTrustedSignersRequest;
import com.zoho.stratus.sdk.rest.model.ListUserPoliciesRequest;
import com.zoho.stratus.sdk.rest.model.ListVersionsRequest;
import com.zoho.stratus.sdk.rest.model.ObjectListing;
import com.zoho.stratus.sdk.rest.model.ObjectListingV2;
import com.zoho.stratus.sdk.rest.model.ObjectsPreviewing;
import com.zoho.stratus.sdk.rest.model.Organization;
import com.zoho.stratus.sdk.rest.model.OrganizationUser;
import com.zoho.stratus.sdk.rest.model.Policy;
import com.zoho.stratus.sdk.rest.model.PutBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.PutIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectResponse;
import com.zoho.stratus.sdk.rest.model.PutObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.ReInviteUsersToOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.RemoveAdminRequest;
import com.zoho.stratus.sdk.rest.model.RemoveBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.RemoveOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.RemovePoliciesFromGroups;
import com.zoho.stratus.sdk.rest.model.RemovePolicyFromUsersRequest;
import com.zoho.stratus.sdk.rest.model.RemoveUsersFromGroupRequest;
import com.zoho.stratus.sdk.rest.model.RenameGroupRequest;
import com.zoho.stratus.sdk.rest.model.RenameObjectRequest;
import com.zoho.stratus.sdk.rest.model.RestoreMultipleObjectsRequest;
import com.zoho.stratus.sdk.rest.model.RestoreMultipleObjectsResponse;
import com.zoho.stratus.sdk.rest.model.RestoreObjectRequest;
import com.zoho.stratus.sdk.rest.model.SetDefaultOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.rest.model.SuspendBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.SuspendBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.SuspendObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.TrustedSigner;
import com.zoho.stratus.sdk.rest.model.UpdateCacheControlRequest;
import com.zoho.stratus.sdk.rest.model.UpdateIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.UpdateOrganizationAdminRequest;
import com.zoho.stratus.sdk.rest.model.UpdateOrganizationOwnerRequest;
import com.zoho.stratus.sdk.rest.model.UpdateUserMetadataRequest;
import com.zoho.stratus.sdk.rest.model.UserInGroup;
import com.zoho.stratus.sdk.rest.model.UserPolicy;
import com.zoho.stratus.sdk.rest.model.VersionListing;
import com.zoho.stratus.sdk.rest.model.WebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractStatus;
import com.zoho.stratus.sdk.rest.model.ZipExtractStatusRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractTask;
import com.zoho.stratus.sdk.rest.model.ZipMultipleObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ZipNextBatchOfObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ZipObjectsResponse;
import com.zoho.stratus.sdk.rest.model.csp.CspConfiguration;
import com.zoho.stratus.sdk.rest.model.csp.DeleteBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.csp.GetBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.csp.PutBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.DeleteEdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.EdgeCacheConfiguration;
import com.zoho.stratus.sdk.rest.model.edgecache.EdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.GetEdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.DeleteLifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.GetLifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.LifecycleConfiguration;
import com.zoho.stratus.sdk.rest.model.lifecycle.LifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartCompleteRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartInitializeRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartInitializeResponse;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartSummaryRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartSummaryResponse;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartUploadRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignParam;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignPolicyRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignPolicyResponse;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignUrlResponse;
import com.zoho.stratus.sdk.rest.model.website.WebsiteConfiguration;
import com.zoho.stratus.sdk.utils.IOUtils;
import com.zoho.stratus.sdk.utils.Numbers;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Every operation below follows the same steps: optional local name validation, optional
 * marshalling of a body, one executionHandler.execute call, then local parsing or a response
 * handler, with a catch that translates service errors. The only field written after construction
 * is closed, so calls share the handler, the JSON processor and the HTTP client without per-call
 * state held in the instance.
 */
public class StratusStorageImpl implements StratusStorage{
    /**
     * Shared by all instances; used for the constructor's service line, the URL line in
     * getOrganizationUserInvitations, missing-resource debug and warning lines, and to log
     * body-read failures in responseBodyBytes before they are thrown.
     */
    private static final SdkLogger LOGGER = SdkLogger.loggerFor(StratusStorageImpl.class);
    //Organization
    private static final String ORGANIZATION_API_PATH = "v2/organizations";

    //Group
    private static final String GROUP_API_PATH = "v1/groups";

    //Trusted Signer
    private static final String TRUSTED_SIGNER_PATH = "v1/trusted-signers";

    //Internal Organization
    private static final String INTERNAL_ORGANIZATION_PATH = "v2/internal-organizations";

    //Policies
    private static final String POLICIES_API_PATH = "v1/policies";
    /**
     * Relative path of the signed-URL policy resource on the service host; preSignPolicy appends
     * the same two segments with addEncodedPathSegments before adding the optional organizationId.
     */
    private static final String PRE_SIGN_POLICIES_API_PATH = "v1/signed-url";

    /**
     * Relative path for paged bucket listing; listBucketsInBatches appends the same two segments
     * and adds maxBuckets and continuationToken to the query when they are set.
     */
    private static final String LIST_BUCKETS_IN_BATCHES_PATH = "v2/buckets";

    /**
     * Segment placed under the organizations path for membership calls; addOrganizationUsers puts
     * it before the register segment.
     */
    private static final String USERS = "users";
    private static final String GROUPS = "groups";

    /**
     * Name of the header that carries user metadata as key=value pairs joined by semicolons;
     * updateObjectUserMetadata writes that header and prepareFetchedObject reads it back as one
     * raw string.
     */
    private static final String USER_META = "x-user-meta";

    // Import
    private static final String IMPORT_PATH = "v1/import";
    /**
     * Same text as the JSON keys that extractSignedUrl looks up in a pre-signed URL reply; a key
     * that is missing from the reply leaves the matching field of the PreSignUrlResponse unset.
     */
    private static final String ENCODED_URL_KEY = "encodedUrl";
    private static final String ACCESS_URL_KEY = "accessUrl";

    /**
     * Source of both host names: getHostName feeds createServiceEndpoint for account-level calls,
     * and getVirtualHostName, prefixed by the bucket name, feeds createVHSEndpoint; the shared
     * transformer classes receive the virtual host name directly.
     */
    private final Service stratus;
    /**
     * Marshals request bodies to JSON strings and parses response bodies after they have been
     * decoded as UTF-8; the pre-signed URL calls are the exception and read their replies through
     * a Jackson ObjectMapper instead.
     */
    private final Json json;
    /**
     * Kept for getHttpClient and released by close; the requests themselves are sent through
     * executionHandler, which is built from configuration alone.
     */
    private final HttpClient httpClient;
    /**
     * Runs every request in this class; its execute overloads return either the raw Response or
     * the value a response handler produced, and failures it raises as StratusServiceException are
     * what the catch blocks translate.
     */
    private final ExecutionHandler executionHandler;
    /**
     * Supplies the SdkOption.JSON_PROCESSOR value handed to each JsonResponseHandler, and is
     * returned by getConfiguration.
     */
    private final Configuration configuration;
    /**
     * Set once by close so that the HTTP client is closed at most one time; it is read and written
     * only inside the synchronized close method.
     */
    private boolean closed;

    /**
     * The execution handler is created from the configuration only, while the httpClient argument
     * is stored for getHttpClient and close; the service's toString text is logged at info level
     * before any field is set.
     */
    public StratusStorageImpl(Service stratus, Configuration configuration, HttpClient httpClient, Json json) {
        LOGGER.info(String.format("Stratus service configured: %s", stratus.toString()));
        this.httpClient = httpClient;
        this.stratus = stratus;
        this.json = json;
        this.executionHandler = new ExecutionHandlerImpl(configuration);
        this.configuration = configuration;
    }

    public Service getStratusService() {
        return stratus;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Creates an organization with a PUT to v2/organizations/{organizationName} on the service
     * host and lets the JsonResponseHandler turn the reply into an Organization. No status is
     * mapped here, so service failures reach the caller exactly as the handler throws them.
     */
    @Override
    public Organization createOrganization(CreateOrganizationRequest request) throws SdkException {
        return executionHandler.execute(new ExecutionParams()
                        .withInput(request)
                        .withOperationName("create_organization")
                        .withRequestTransformer(new RequestTransformer<CreateOrganizationRequest>() {
                            @Override
                            public Request transform(CreateOrganizationRequest request) {
                                // The name becomes one path segment after the two versioned
                                // segments, and the internal parameter is present on every request
                                // as the String.valueOf text of getInternal().
                                Url url = createServiceEndpoint()
                                        .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                        .addEncodedPathSegment(request.getOrganizationName())
                                        .addEncodedQueryParameter("internal", String.valueOf(request.getInternal()))
                                        .build();
                                // No body is attached; the path and the internal flag carry the
                                // whole request.
                                return Request.builder()
                                        .method(HttpMethod.PUT)
                                        .url(url);
                            }

                            // Marks this as a service-host call, in contrast with
                            // EndpointType.vhs, which every bucket and object call in this class
                            // returns.
                            @Override
                            public EndpointType endpointType() {
                                return EndpointType.service;
                            }
                           }),
                new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), Organization.class));
    }

    /**
     * Lists organizations with a GET on v2/organizations. The reply is a JSON array, so it is read
     * here with readStringToList instead of through a JsonResponseHandler, which every use in this
     * class is given a single result class.
     */
    @Override
    public List<Organization> listOrganizations(ListOrganizationsRequest request) throws SdkException {
        Response response = executionHandler.execute(
                new ExecutionParams()
                        .withInput(request)
                        .withOperationName("list_organizations")
                        .withRequestTransformer(new RequestTransformer<ListOrganizationsRequest>() {
                            @Override
                            public Request transform(ListOrganizationsRequest request) {
                                Url url = createServiceEndpoint()
                                        .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                        .build();
                                return Request.builder()
                                        .method(HttpMethod.GET)
                                        .url(url);
                            }

                            @Override
                            public EndpointType endpointType() {
                                return EndpointType.service;
                            }
                        }));
        try {
            // Reads the whole body into memory; get() assumes the response has content, since an
            // empty Optional throws NoSuchElementException at this point rather than one of the
            // SdkLocalExceptions below.
            byte[] returnedList = (IOUtils.toByteArray(response.content().get()));
            // The anonymous subclass keeps List<Organization> as a runtime type argument, which
            // erasure would otherwise drop, so the parser is told the element type of the list.
            Type targetClassType = new Type<List<Organization>>(){};
            return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), targetClassType);
        } catch (JsonException e) {
            // JSON and read failures are reported as local errors: the service answered, but its
            // body could not be turned into the list.
            throw SdkLocalException.create(formatApiName("list_organizations") + " unable to transform JSON response", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_organizations") + " unable to read data from response body", e);
        }
    }

    /**
     * Lists internal organizations for the ZUID sent in the userZUID query parameter on
     * v2/internal-organizations. The inner try handles reading and parsing the body; the outer try
     * only translates a service 400 into ResourceNotFoundException.
     */
    @Override
    public List<Organization> listInternalOrganizations(ListInternalOrganizationRequest request) throws SdkException {
        try {
            Response response = executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName("list_organizations")
                            .withRequestTransformer(new RequestTransformer<ListInternalOrganizationRequest>() {
                                @Override
                                public Request transform(ListInternalOrganizationRequest request) {
                                    Url.Builder url = createServiceEndpoint()
                                            .addEncodedPathSegments(INTERNAL_ORGANIZATION_PATH)
                                            .addEncodedQueryParameter("userZUID", request.getUserZUID());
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
                byte[] returnedList = (IOUtils.toByteArray(response.content().get()));
                Type targetClassType = new Type<List<Organization>>() {
                };
                return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), targetClassType);
            } catch (JsonException e) {
                throw SdkLocalException.create(formatApiName("list_internal-orgs") + " unable to transform JSON response", e);
            } catch (IOException e) {
                throw SdkLocalException.create(formatApiName("list_internal-orgs") + " unable to read data from response body", e);
            }
        } catch (StratusServiceException e) {
            // Only 400 is mapped, and its message is the bracketed name followed directly by the
            // text, as in [list_internal-orgs]ISC Signature not present; every other status is
            // rethrown unchanged.
            switch (e.statusCode()) {
                case 400:
                    throw resourceNotFound(
                            e.response(),
                            formatApiName("list_internal-orgs") + "ISC Signature not present ",
                            e.serviceRequestId(),
                            e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Marks an organization as the default with a PUT to
     * v2/organizations/default/{organizationId}; no body is sent, nothing is parsed, and no
     * service error is translated.
     */
    @Override
    public void setDefaultOrganization(SetDefaultOrganizationRequest request) throws SdkException {
        executionHandler.execute(
                new ExecutionParams()
                        .withInput(request)
                        .withOperationName("set_default_org")
                        .withRequestTransformer(new RequestTransformer<SetDefaultOrganizationRequest>() {
                            @Override
                            public Request transform(SetDefaultOrganizationRequest request) {

                                // organizationId().get() makes the id mandatory here: an empty
                                // Optional throws NoSuchElementException while the URL is being
                                // built, before anything is sent.
                                Url url = createServiceEndpoint()
                                        .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                        .addEncodedPathSegments("default")
                                        .addEncodedPathSegment(request.organizationId().get())
                                        .build();
                                return Request.builder()
                                        .method(HttpMethod.PUT)
                                        .url(url);
                            }

                            @Override
                            public EndpointType endpointType() {
                                return EndpointType.service;
                            }
                        }));
    }

    /**
     * Grants admin rights with a POST to v2/organizations/update-admin. The organization and the
     * user, by mail, by ZUID or both, travel only as query parameters, each added only when its
     * Optional is present; which combination is accepted is decided by the service, not checked
     * here.
     */
    @Override
    public void updateOrganizationAdmin(UpdateOrganizationAdminRequest request) throws SdkException {
        try {
            executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName("update_organization_admin")
                            .withRequestTransformer(new RequestTransformer<UpdateOrganizationAdminRequest>() {
                                @Override
                                public Request transform(UpdateOrganizationAdminRequest request) {

                                    Url.Builder url = createServiceEndpoint()
                                            .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                            .addEncodedPathSegment("update-admin");
                                    if (request.organizationId().isPresent()) {
                                        url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                                    }
                                    if (request.getUserMailId().isPresent()) {
                                        url.addEncodedQueryParameter("userMail", request.getUserMailId().get());
                                    }
                                    if (request.getUserZUID().isPresent()) {
                                        url.addEncodedQueryParameter("userZUID", request.getUserZUID().get());
                                    }

                                    return Request.builder()
                                            .method(HttpMethod.POST)
                                            .url(url.build());
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.service;
                                }
                            }));
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    // The parsed service error code picks the exception: ApiError.forName turns
                    // the code string into the constant compared with ==, and the check on
                    // error().isPresent() guards replies whose body had no parsable error.
                    if (e.error().isPresent() && (ApiError.user_not_found == ApiError.forName(e.error().get().errorCode()))) {
                        throw badRequest(
                                e.response(),
                                formatApiName("update_organization_admin") + "user not found ",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    if (e.error().isPresent() && (ApiError.unknown_organization_id == ApiError.forName(e.error().get().errorCode()))) {
                        throw badRequest(
                                e.response(),
                                formatApiName("update_organization_admin") + "Invalid organization ID",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                // Case 400 has no break, so a 400 whose code matched neither test continues into
                // these 403 tests, which look for other codes, and then reaches throw e with the
                // original exception.
                case 403:
                    if (e.error().isPresent() && ApiError.user_not_member == ApiError.forName(e.error().get().errorCode())) {
                        throw accessForbidden(
                                e.response(),
                                formatApiName("update_organization_admin") + "The user is not a member of the organisation",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    if (e.error().isPresent() && ApiError.user_not_admin == ApiError.forName(e.error().get().errorCode())) {
                        throw accessForbidden(
                                e.response(),
                                formatApiName("update_organization_admin") + "Only admin can update Organization Admin",
                                e.serviceRequestId(),
                                e.statusCode());
                    }

            }
            // Statuses and codes with no mapping are rethrown as the original
            // StratusServiceException, keeping its response and request id.
            throw e;
        }
    }

    /**
     * Transfers ownership with a POST to v2/organizations/update-owner, taking the same optional
     * organizationId, userZUID and userMail query parameters as updateOrganizationAdmin, with the
     * ZUID added before the mail here.
     */
    @Override
    public void updateOrganizationOwner(UpdateOrganizationOwnerRequest request) throws SdkException {
        try {
            executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName("update_organization_owner")
                            .withRequestTransformer(new RequestTransformer<UpdateOrganizationOwnerRequest>() {
                                @Override
                                public Request transform(UpdateOrganizationOwnerRequest request) {

                                    Url.Builder url = createServiceEndpoint()
                                            .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                            .addEncodedPathSegment("update-owner");
                                    if (request.organizationId().isPresent()) {
                                        url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                                    }
                                    if (request.getUserZUID().isPresent()) {
                                        url.addEncodedQueryParameter("userZUID", request.getUserZUID().get());
                                    }
                                    if (request.getUserMailId().isPresent()) {
                                        url.addEncodedQueryParameter("userMail", request.getUserMailId().get());
                                    }

                                    return Request.builder()
                                            .method(HttpMethod.POST)
                                            .url(url.build());
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.service;
                                }
                            }));
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    // 400 codes become BadRequestException; in the 403 branch below, error codes
                    // separate a target who is not a member, a target who is not an admin, and a
                    // caller without admin rights.
                    if (e.error().isPresent() && ApiError.unknown_organization_id == ApiError.forName(e.error().get().errorCode())) {
                        throw badRequest(
                                e.response(),
                                formatApiName("update_organization_owner") + "invalid organization id",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    if (e.error().isPresent() && (ApiError.user_not_found == ApiError.forName(e.error().get().errorCode()))) {
                        throw badRequest(
                                e.response(),
                                formatApiName("update_organization_owner") + "user not found ",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                case 403:
                    if (e.error().isPresent() && ApiError.user_not_member == ApiError.forName(e.error().get().errorCode())) {
                        throw accessForbidden(e.response(),
                                formatApiName("update_organization_owner") + "User is not a member of the organization",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    if (e.error().isPresent() && ApiError.user_not_admin == ApiError.forName(e.error().get().errorCode())) {
                        throw accessForbidden(
                                e.response(),
                                formatApiName("update_organization_owner") + "Only organization admins can be made organization Owner",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    // access_forbidden is told apart from user_not_admin: the first is reported as
                    // the acting user lacking admin rights, the second as the target user not
                    // being an admin and so not eligible as owner.
                    if (e.error().isPresent() && ApiError.access_forbidden == ApiError.forName(e.error().get().errorCode())) {
                        throw accessForbidden(
                                e.response(),
                                formatApiName("update_organization_owner") + "User must be an admin in order to perform the action",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
            }
            throw e;

        }
    }

    /**
     * Closes an organization with a DELETE on v2/organizations/close; organizationId is read with
     * get() and so is required.
     */
    @Override
    public void closeOrganization(CloseOrganizationRequest request) throws SdkException {
        executionHandler.execute(
                new ExecutionParams()
                        .withInput(request)
                        .withOperationName("close_organization")
                        .withRequestTransformer(new RequestTransformer<CloseOrganizationRequest>() {
                            @Override
                            public Request transform(CloseOrganizationRequest request) {

                                Url.Builder urlBuilder = createServiceEndpoint()
                                        .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                        .addEncodedPathSegment("close")
                                        .addEncodedQueryParameter("organizationId", request.organizationId().get());

                                // forceDelete is tested against null, so it holds three states:
                                // null leaves force off the query, while true or false is sent as
                                // force=true or force=false.
                                if (request.forceDelete() != null) {
                                    urlBuilder.addEncodedQueryParameter("force", String.valueOf(request.forceDelete()));
                                }
                                Url url = urlBuilder.build();
                                return Request.builder()
                                        .method(HttpMethod.DELETE)
                                        .url(url);
                            }

                            @Override
                            public EndpointType endpointType() {
                                return EndpointType.service;
                            }
                        }));
    }

    /**
     * Registers users by email with a POST to v2/organizations/users/register, the email list as a
     * JSON body and organizationId, required here, in the query.
     */
    @Override
    public void addOrganizationUsers(AddOrganizationUsersRequest request) throws SdkException {
        // Declared final and assigned once so the lambda in the transformer can capture it; a
        // marshalling failure throws before any request is built or sent.
        final byte[] users;
        try {
            // The email collection is written as a JSON string array, for example two addresses
            // become a two-element array, and encoded as UTF-8 bytes.
            users = json.writeString(request.getUserEmails()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("add_organization_users") + "User Email json marshalling failed", e);
        }
        try {
            executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName("add_organization_users")
                            .withRequestTransformer(new RequestTransformer<AddOrganizationUsersRequest>() {
                                @Override
                                public Request transform(AddOrganizationUsersRequest request) {

                                    Url url = createServiceEndpoint()
                                            .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                            .addEncodedPathSegment(USERS)
                                            .addEncodedPathSegment("register")
                                            .addEncodedQueryParameter("organizationId", request.organizationId().get())
                                            .build();
                                    // Each call of the provider creates a new ByteArrayInputStream
                                    // over the same bytes, so every read of the body starts from
                                    // the first byte; content-type tells the service the body is
                                    // JSON.
                                    return Request.builder()
                                            .method(HttpMethod.POST)
                                            .contentStreamProvider(() -> new ByteArrayInputStream(users))
                                            .putHeader("content-type", "application/json")
                                            .url(url);
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.service;
                                }
                            }));
        } catch (StratusServiceException e) {
            // All three 400 codes, including a user who is already a member, are reported as
            // ResourceNotFoundException with a message naming the cause.
            switch (e.statusCode()) {
                case 400:
                    if (e.error().isPresent() && (ApiError.unknown_user_role == ApiError.forName(e.error().get().errorCode()))) {
                        throw resourceNotFound(
                                e.response(),
                                formatApiName("add_organization_users") + "Unknown user role",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    if (e.error().isPresent() && (ApiError.unknown_user == ApiError.forName(e.error().get().errorCode()))) {
                        throw resourceNotFound(
                                e.response(),
                                formatApiName("add_organization_users") + "Unknown user",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    if (e.error().isPresent() && (ApiError.user_already_member == ApiError.forName(e.error().get().errorCode()))) {
                        throw resourceNotFound(
                                e.response(),
                                formatApiName("add_organization_users") + "User is already part of organization",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
            }
            // The 413 test sits after the switch, so a 400 that matched no code also reaches it,
            // fails the status test, and is rethrown unchanged.
            if (e.statusCode() == 413 && e.error().isPresent() && ApiError.input_too_large == ApiError.forName(e.error().get().errorCode())) {
                throw resourceNotFound(
                        e.response(),
                        formatApiName("add_organization_users") + "input too large",
                        e.serviceRequestId(),
                        e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Invites users by email with a POST to v2/organizations/users/invite, the emails as a JSON
     * body; organizationId is optional here, unlike addOrganizationUsers, where it is read with
     * get().
     */
    @Override
    public void inviteUsersToOrganization(InviteUsersToOrganizationRequest request) throws SdkException {
        final byte[] users;
        try {
            users = json.writeString(request.getUserEmails()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("invite_organization_users") + "User Email json marshalling failed", e);
        }
        try {
            executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName("invite_organization_users")
                            .withRequestTransformer(new RequestTransformer<InviteUsersToOrganizationRequest>() {
                                @Override
                                public Request transform(InviteUsersToOrganizationRequest request) {
                                    Url.Builder url = createServiceEndpoint()
                                            .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                            .addEncodedPathSegments("users/invite");
                                    if (request.organizationId().isPresent()) {
                                        url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                                    }
                                    return Request.builder()
                                            .method(HttpMethod.POST)
                                            .contentStreamProvider(() -> new ByteArrayInputStream(users))
                                            .putHeader("content-type", "application/json")
                                            .url(url.build());
                                }

                                @Override
                                public EndpointType endpointType() {
                                    return EndpointType.service;
                                }
                            }));
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    if (e.error().isPresent() && (ApiError.unknown_user_role == ApiError.forName(e.error().get().errorCode()))) {
                        throw resourceNotFound(
                                e.response(),
                                formatApiName("invite_organization_users") + "Unknown user role",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
                    // Here an existing member is reported as ResourceConflictException, where
                    // addOrganizationUsers reports the same code as ResourceNotFoundException;
                    // callers catching one type see different exceptions from the two calls.
                    if (e.error().isPresent() && (ApiError.user_already_member == ApiError.forName(e.error().get().errorCode()))) {
                        throw resourceConflicted(
                                e.response(),
                                formatApiName("invite_organization_users") + "User is already part of organization",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
            }
            // An oversized email list, signalled by 413 with input_too_large, maps to
            // ResourceNotFoundException; a 413 carrying any other code is rethrown as is.
            if (e.statusCode() == 413 && e.error().isPresent() && ApiError.input_too_large == ApiError.forName(e.error().get().errorCode())) {
                throw resourceNotFound(
                        e.response(),
                        formatApiName("invite_organization_users") + "input too large",
                        e.serviceRequestId(),
                        e.statusCode());
            }
            throw e;
        }
    }



	/**
	 * Re-sends pending invitations with a POST to v2/organizations/users/reinvite; body and
	 * optional organizationId are handled as in inviteUsersToOrganization.
	 */
	@Override
	public void reInviteUsersToOrganization(ReInviteUsersToOrganizationRequest request) throws
			SdkException {
		// Not declared final, but assigned once on the only path that continues, since the catch
		// throws, so it is effectively final and the body lambda can capture it.
		byte[] users;
		try {
			users = json.writeString(request.getUserEmails()).getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("reinvite_organization_users")
					+ "User Email json marshalling failed", e);
		}

		try {
			executionHandler.execute(new ExecutionParams().withInput(request)
					.withOperationName("reinvite_organization_users")
					.withRequestTransformer(
							new RequestTransformer<ReInviteUsersToOrganizationRequest>() {
								@Override
								public com.zoho.nebula.requests.Request transform(
										ReInviteUsersToOrganizationRequest request) {
									Url.Builder url = createServiceEndpoint()
											.addEncodedPathSegments("v2/organizations")
											.addEncodedPathSegments("users/reinvite");
									if(request.organizationId().isPresent()) {
										url.addEncodedQueryParameter("organizationId",
												request.organizationId().get());
									}
									return com.zoho.nebula.requests.Request.builder()
											.method(HttpMethod.POST)
											.contentStreamProvider(
													() -> new ByteArrayInputStream(users))
											.putHeader("content-type", "application/json")
											.url(url.build());
								}

								@Override
								public EndpointType endpointType() {
									return EndpointType.service;
								}
							}));
		} catch (StratusServiceException e) {
			// Only two cases are mapped, both to ResourceNotFoundException: 400 with
			// user_already_member and 413 with input_too_large; anything else is rethrown.
			if (e.statusCode() == 400 && e.error().isPresent() &&
					ApiError.user_already_member ==
							ApiError.forName(e.error().get().errorCode())) {
				throw resourceNotFound(e.response(), formatApiName("reinvite_organization_users")
						+ "User is already part of organization", e.serviceRequestId(),
						e.statusCode());

			}
			if (e.statusCode() == 413 && e.error().isPresent() &&
					ApiError.input_too_large == ApiError.forName(e.error().get().errorCode())) {
				throw resourceNotFound(e.response(), formatApiName("reinvite_organization_users")
						+ "input too large", e.serviceRequestId(), e.statusCode());
			}
			throw e;
		}

	}

	/**
	 * Lists pending invitations with a GET on v2/organizations/users/invite, the same path that
	 * inviteUsersToOrganization POSTs to and deleteOrganizationInvitations sends DELETE to.
	 */
	@Override
	public List<Invitations> getOrganizationUserInvitations(
			GetOrganizationUserInvitationsRequest request) throws SdkException {


		Response response = executionHandler.execute(new ExecutionParams().withInput(request)
				.withOperationName("get_user_invitations")
				.withRequestTransformer(new RequestTransformer<GetOrganizationUserInvitationsRequest>() {
					@Override
					public com.zoho.nebula.requests.Request transform(
							GetOrganizationUserInvitationsRequest request) {
						Url.Builder url = createServiceEndpoint()
								.addEncodedPathSegments("v2/organizations").addEncodedPathSegments(
										"users/invite");
						if(request.organizationId().isPresent()) {
							url.addEncodedQueryParameter("organizationId",
									request.organizationId().get());
						}

						// Logs the complete URL, organizationId query included, at info level;
						// url.build() runs once for this line and again for the request itself.
						LOGGER.info("URL: " + url.build().url());
						return com.zoho.nebula.requests.Request.builder().method(HttpMethod.GET).url(url.build());
					}

					@Override
					public EndpointType endpointType() {
						return EndpointType.service;
					}
				}));
		try {
			// The body is read into bytes and parsed as a JSON array of Invitations through an
			// anonymous type token, with JSON and read failures becoming SdkLocalException.
			byte[] returnedList = IOUtils.toByteArray(response.content().orElse(null));
			if(returnedList == null){
				LOGGER.info("RETURNED LIST IS NULL");
			}
			return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8),
					new Type<List<Invitations>>() {
					});
		} catch (JsonException e) {
			throw SdkLocalException.create(
					formatApiName("get_user_invitations") + " unable to transform JSON response", e
			);
		} catch (IOException e) {
			throw SdkLocalException.create(
					formatApiName("get_user_invitations") + " unable to read data from response body", e
			);
		}

	}

	/**
	 * Cancels invitations with a DELETE on v2/organizations/users/invite that carries the email
	 * list as a JSON body, while closeOrganization, the other organization DELETE, sends no body.
	 */
	@Override
	public void deleteOrganizationInvitations(DeleteUserInvitationRequest request) throws
			SdkException {
		byte[] users;
		try {
			users = json.writeString(request.getUserEmails()).getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("delete_user_invitations") + "User Email json marshalling failed", e);
		}

		try {
			executionHandler.execute(new ExecutionParams().withInput(request)
					.withOperationName("delete_user_invitations")
					.withRequestTransformer(
							new RequestTransformer<DeleteUserInvitationRequest>() {
								@Override
								public com.zoho.nebula.requests.Request transform(
										DeleteUserInvitationRequest request) {
									Url.Builder url = createServiceEndpoint()
											.addEncodedPathSegments("v2/organizations")
											.addEncodedPathSegments("users/invite");
									if(request.organizationId().isPresent()) {
										url.addEncodedQueryParameter("organizationId",
												request.organizationId().get());
									}
									return com.zoho.nebula.requests.Request.builder()
											.method(HttpMethod.DELETE)
											.contentStreamProvider(
													() -> new ByteArrayInputStream(users))
											.putHeader("content-type", "application/json")
											.url(url.build());
								}

								@Override
								public EndpointType endpointType() {
									return EndpointType.service;
								}
							}));
		}  catch (StratusServiceException e) {

			// Mapped cases all become ResourceNotFoundException: 400 with unknown_user or
			// account_not_confirmed, 409 with user_not_member, and 413 with input_too_large; any
			// other combination reaches throw e.
			if (e.statusCode() == 400) {
				if (e.error().isPresent() &&
						ApiError.unknown_user == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("delete_user_invitations")
							+ "Unknown user ",e.serviceRequestId(),e.statusCode());
				else if (e.error().isPresent() &&
						ApiError.account_not_confirmed == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("delete_user_invitations")
							+ "user not confirmed",e.serviceRequestId(),e.statusCode());
			} else if (e.statusCode() == 409) {
				if (e.error().isPresent() &&
						ApiError.user_not_member == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("delete_user_invitations")
							+ "User not part of organization",e.serviceRequestId(),e.statusCode());
			}
			 else if (e.statusCode() == 413) {
				if (e.error().isPresent() &&
						ApiError.input_too_large == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("delete_user_invitations")
							+ "input too large",e.serviceRequestId(),e.statusCode());
			}
			throw e;
		}

	}



	/**
	 * Lists organization members with a GET on v2/organizations/users; organizationId is read with
	 * get(), so an empty Optional throws while the URL is built.
	 */
	@Override
	public List<OrganizationUser> listOrganizationUsers(ListOrganizationUsersRequest request) throws
		SdkException {

		Response response = executionHandler.execute(new ExecutionParams().withInput(request)
			.withOperationName("list_organization_users")
			.withRequestTransformer(new RequestTransformer<ListOrganizationUsersRequest>() {
			  @Override
			  public Request transform(ListOrganizationUsersRequest request) {
				Url url = createServiceEndpoint()
					.addEncodedPathSegments("v2/organizations")
					.addEncodedPathSegment("users")
					.addEncodedQueryParameter("organizationId", request.organizationId().get()).build();
				return Request.builder().method(HttpMethod.GET).url(url);
			  }

			  @Override
			  public EndpointType endpointType() {
				return EndpointType.service;
			  }
			}));
		try {
			// The body is parsed as a JSON array of OrganizationUser; JSON and read failures
			// become SdkLocalException tagged with list_organization_users.
			byte[] returnedList = IOUtils.toByteArray(response.content().orElse(null));
			return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8),
				new Type<List<OrganizationUser>>() {
				});
		} catch (JsonException e) {
			throw SdkLocalException.create(
				formatApiName("list_organization_users") + " unable to transform JSON response", e
			);
		} catch (IOException e) {
			throw SdkLocalException.create(
				formatApiName("list_organization_users") + " unable to read data from response body", e
			);
		}
	}


	/**
	 * Removes members with a POST, not a DELETE, to v2/organizations/users/deregister, sending the
	 * emails as a JSON body; organizationId is required and read with get().
	 */
	@Override
	public void removeOrganizationUsers(RemoveOrganizationUsersRequest request) throws
		SdkException {
		byte[] users;
		try {
			users = json.writeString(request.getUserEmails()).getBytes(StandardCharsets.UTF_8);
			new String(users, StandardCharsets.UTF_8);
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("remove_org_users") + "User Email json marshalling failed", e);
		}

		try {

			executionHandler.execute(new ExecutionParams().withInput(request)
				.withOperationName("remove_org_users")
				.withRequestTransformer(
					new RequestTransformer<RemoveOrganizationUsersRequest>() {
						@Override
						public Request transform(
							RemoveOrganizationUsersRequest request) {
							Url url = createServiceEndpoint()
								.addEncodedPathSegments("v2/organizations")
								.addEncodedPathSegment("users")
								.addEncodedPathSegment("deregister")
								.addEncodedQueryParameter("organizationId", request.organizationId().get()).build();
							return Request.builder()
								.method(HttpMethod.POST)
								.contentStreamProvider(
									() -> new ByteArrayInputStream(users))
								.putHeader("content-type", "application/json")
								.url(url);
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.service;
						}
					}));
		}  catch (StratusServiceException e) {

			// 400 with unknown_user_role or unknown_user and 413 with input_too_large become
			// ResourceNotFoundException; every other status or code is rethrown.
			if (e.statusCode() == 400) {
				if (e.error().isPresent() &&
					ApiError.unknown_user_role == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("remove_org_users")
						+ "Unknown user role",e.serviceRequestId(),e.statusCode());

				if (e.error().isPresent() &&
					ApiError.unknown_user == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("remove_org_users")
						+ "Unknown user",e.serviceRequestId(),e.statusCode());

			}
			if (e.statusCode() == 413) {
				if (e.error().isPresent() &&
					ApiError.input_too_large == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("remove_org_users")
						+ "input too large", e.serviceRequestId(),e.statusCode());
			}
			throw e;
		}

	}


	/**
	 * Revokes admin rights with a POST to v2/organizations/remove-admin, taking organizationId,
	 * userMail and userZUID as optional query parameters in the same way as
	 * updateOrganizationAdmin.
	 */
	@Override
	public void removeAdmin( RemoveAdminRequest request) throws SdkException {

		try {
			executionHandler.execute(new ExecutionParams().withInput(request)
				.withOperationName("remove_admin").withRequestTransformer(
					new RequestTransformer<RemoveAdminRequest>() {
						@Override
						public Request transform(RemoveAdminRequest request) {
							Url.Builder url = createServiceEndpoint().addEncodedPathSegments("v2/organizations")
								.addEncodedPathSegment("remove-admin");
							if (request.organizationId().isPresent()) {
								url.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							if (request.getUserMailId().isPresent()) {
								url.addEncodedQueryParameter("userMail", request.getUserMailId().get());
							}
							if (request.getUserZUID().isPresent()) {
								url.addEncodedQueryParameter("userZUID", request.getUserZUID().get());
							}
							return Request.builder().method(HttpMethod.POST).url(url.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.service;
						}
					}));
		} catch (StratusServiceException e) {
			// Every mapped case is reported as ResourceNotFoundException, including the 403 with
			// user_not_member; codes other than the three tested are rethrown.
			if (e.statusCode() == 400) {
				if (e.error().isPresent() &&
					ApiError.user_not_found == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName(
						"remove_admin") + "user not found ",e.serviceRequestId(),e.statusCode());
				} else if (e.error().isPresent() &&
					ApiError.invalid_org_id == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("remove_admin")
						+ "Invalid organization ID",e.serviceRequestId(),e.statusCode());
				}


			}
			if (e.statusCode() == 403) {
				if (e.error().isPresent() &&
					ApiError.user_not_member == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("remove_admin") + "User not Admin",e.serviceRequestId(),e.statusCode());
				}


			}
			throw e;


		}
	}


	/**
	 * Creates a group with a PUT to v1/groups/{groupName} and parses the reply into a
	 * GroupsListing; the group name is the only path input and organizationId the only optional
	 * one.
	 */
	@Override
	public GroupsListing createGroup(CreateGroupRequest request) throws
		SdkException {

		return executionHandler.execute(
			new ExecutionParams().withInput(request).withOperationName("create_group")
				.withRequestTransformer(new RequestTransformer<CreateGroupRequest>() {
					@Override
					public Request transform(CreateGroupRequest request) {
						Url.Builder urlBuilder = createServiceEndpoint().addEncodedPathSegments("v1/groups")
							.addEncodedPathSegment(request.getGroupName());


						// The if has no braces, so only the next statement depends on it; the
						// query parameter is added only when an organization id is present.
						if(request.organizationId().isPresent())
							urlBuilder.addEncodedQueryParameter("organizationId",request.organizationId().get());
						return Request.builder().method(HttpMethod.PUT)
							.url(urlBuilder.build());
					}

					@Override
					public EndpointType endpointType() {
						return EndpointType.service;
					}
				}), new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), GroupsListing.class));

	}


	/**
	 * Reads one group with a GET on v1/groups/{groupName}; the body is parsed into GroupsListing,
	 * the same type createGroup returns, and service failures pass through untranslated.
	 */
	@Override
	public GroupsListing getGroupDetails(GetGroupDetailsRequest request) throws SdkException {
		return executionHandler.execute(
			new ExecutionParams().withInput(request).withOperationName("get_group_details")
				.withRequestTransformer(new RequestTransformer<GetGroupDetailsRequest>() {
					@Override
					public Request transform(GetGroupDetailsRequest request) {
						Url.Builder url = createServiceEndpoint().addEncodedPathSegments("v1/groups")
							.addEncodedPathSegment(request.getGroupName());
						if(request.organizationId().isPresent())
							url.addEncodedQueryParameter("organizationId",request.organizationId().get());
						return Request.builder().method(HttpMethod.GET)
							.url(url.build());
					}

					@Override
					public EndpointType endpointType() {
						return EndpointType.service;
					}
				}), new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), GroupsListing.class));
	}


	/**
	 * Renames with a PATCH whose path holds both names, old then new: renaming dev to ops requests
	 * v1/groups/dev/ops. The reply parses into a Group rather than a GroupsListing.
	 */
	@Override
	public Group renameGroup(RenameGroupRequest request) throws
		SdkException {

		return   executionHandler.execute(
			new ExecutionParams().withInput(request).withOperationName("rename_group")
				.withRequestTransformer(new RequestTransformer<RenameGroupRequest>() {
					@Override
					public Request transform(RenameGroupRequest request) {
						Url.Builder url = createServiceEndpoint().addEncodedPathSegments("v1/groups")
							.addEncodedPathSegment(request.getOldGroupName()).
								addEncodedPathSegment(request.getNewGroupName());
						if(request.organizationId().isPresent())
							url.addEncodedQueryParameter("organizationId",request.organizationId().get());
						return Request.builder().method(HttpMethod.PATCH)
							.url(url.build());
					}

					@Override
					public EndpointType endpointType() {
						return EndpointType.service;
					}
				}),new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), Group.class));

	}





	/**
	 * Lists groups with a GET on v1/groups and parses the JSON array into GroupsListing elements;
	 * no service status is translated.
	 */
	@Override
	public List<GroupsListing> listGroups(ListGroupsRequest request) throws
		SdkException {

		Response response = executionHandler.execute(new ExecutionParams().withInput(request)
			.withOperationName("list_groups")
			.withRequestTransformer(new RequestTransformer<ListGroupsRequest>() {
				@Override
				public Request transform(ListGroupsRequest request) {
					Url.Builder urlBuilder = createServiceEndpoint().addEncodedPathSegments("v1/groups");
					if(request.organizationId().isPresent())
						urlBuilder.addEncodedQueryParameter("organizationId",request.organizationId().get());
					return Request.builder().method(HttpMethod.GET)
						.url(urlBuilder.build())
						;
				}

				@Override
				public EndpointType endpointType() {
					return EndpointType.service;
				}
			}));

		try {
			byte[] returnedList = IOUtils.toByteArray(response.content().orElse(null));
			return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8),
				new Type<List<GroupsListing>>() {
				});
		} catch (JsonException e) {
			throw SdkLocalException.create(
				formatApiName("list_groups") + " unable to transform JSON response", e
			);
		} catch (IOException e) {
			throw SdkLocalException.create(
				formatApiName("list_groups") + " unable to read data from response body", e
			);
		}

	}



	/**
	 * Deletes a group with a DELETE on v1/groups/{groupName}; no body is sent and the reply is not
	 * read.
	 */
	@Override
	public void deleteGroup(DeleteGroupRequest request) throws SdkException {

		try {
			executionHandler.execute(new ExecutionParams().withInput(request)
				.withOperationName("delete_group")
				.withRequestTransformer(new RequestTransformer<DeleteGroupRequest>() {
					@Override
					public Request transform(DeleteGroupRequest request) {
						Url.Builder url = createServiceEndpoint().addEncodedPathSegments("v1/groups")
							.addEncodedPathSegment(request.getGroupName());
						if(request.organizationId().isPresent())
							url.addEncodedQueryParameter("organizationId",request.organizationId().get());
						return Request.builder().method(HttpMethod.DELETE)
							.url(url.build());
					}

					@Override
					public EndpointType endpointType() {
						return EndpointType.service;
					}
				}));
		}  catch (StratusServiceException e) {

			if (e.statusCode() == 404) {
				// Only a 404 carrying group_not_found is translated, so a 404 with another code,
				// or with no parsed error, is rethrown as is.
				if (e.error().isPresent() && ApiError.group_not_found == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("delete_group")
						+ "Group does not exist",e.serviceRequestId(),e.statusCode());
			}
			throw e;
		}
	}



         /**
          * Adds users to a group with a POST to v1/groups/{groupName}/users/register, sending the
          * ids from getUser_ids as a JSON body and organizationId as an optional query parameter.
          */
         @Override
        public void addUsersToGroups(AddUsersToGroupsRequest request) throws StratusServiceException, IOException{
            byte[] users;
            try {
                users = json.writeString(request.getUser_ids()).getBytes(StandardCharsets.UTF_8);
            } catch (JsonException e) {
                throw SdkLocalException.create(formatApiName("add_organization_users")+"User Email json marshalling failed", e);
            }
    

            try {
                executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("add_group_users")
                    .withRequestTransformer(new RequestTransformer<AddUsersToGroupsRequest>() {
                        @Override
                        public Request transform(AddUsersToGroupsRequest request) {
                            Url.Builder url = createServiceEndpoint()
                                .addEncodedPathSegments("v1/groups")
                                .addEncodedPathSegment(request.getGroupName())
                                .addEncodedPathSegment("users")
                                .addEncodedPathSegment("register");
                             if (request.organizationId().isPresent()) {
                                url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }  
                            return Request.builder()
                                      .method(HttpMethod.POST)
                                      .contentStreamProvider(() -> new ByteArrayInputStream(users))
                                .putHeader("content-type","application/json")
                                .url(url.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.service;
                        }
                    })
                );
            } 
           
            catch (StratusServiceException e) {  
                // 400 splits by code into an unknown user or an unconfirmed account, 409 with
                // user_already_member means already in the group, 404 with group_not_found means
                // no such group, and 413 with input_too_large means too many ids; all become
                // ResourceNotFoundException.
                if(e.statusCode() == 400) {  
                  if(e.error().isPresent() && ApiError.unknown_user == ApiError.forName(e.error().get().errorCode())) {
                      throw resourceNotFound(e.response(), formatApiName("add_group_users") + "Unknown user ", e.serviceRequestId(), e.statusCode());
                  }
                    else if(e.error().isPresent() && ApiError.account_not_confirmed == ApiError.forName(e.error().get().errorCode())){
                    throw resourceNotFound(e.response(), formatApiName("add_group_users")+"user not confirmed", e.serviceRequestId(), e.statusCode());
                  } 
                }
                else if(e.statusCode() == 409) {  
                    if(e.error().isPresent() && ApiError.user_already_member == ApiError.forName(e.error().get().errorCode())){
                        throw resourceNotFound(e.response(), formatApiName("add_group_users")+"User already part of group", e.serviceRequestId(), e.statusCode());
                    }  
                  }
                else if(e.statusCode() == 404) {  
                    if(e.error().isPresent() && ApiError.group_not_found == ApiError.forName(e.error().get().errorCode())){
                        throw resourceNotFound(e.response(), formatApiName("add_group_users")+"Group not found", e.serviceRequestId(), e.statusCode());
                    }  
                }
                else if(e.statusCode() == 413) {  
                    if(e.error().isPresent() && ApiError.input_too_large == ApiError.forName(e.error().get().errorCode())){
                        throw resourceNotFound(e.response(), formatApiName("add_organization_users")+"input too large", e.serviceRequestId(), e.statusCode());
                    }  
                }
                throw e;
            }
            }
            
            /**
             * Attaches a named policy to users with a POST to v1/policies/{policyName}/users, the
             * user ZUIDs from getUserZuids marshalled into the JSON body.
             */
            @Override
            public void attachPolicyToUsers(AttachPolicyToUsersRequest request)
                    throws StratusServiceException {
                byte[] users;
                try {
                    users = json.writeString(request.getUserZuids()).getBytes(StandardCharsets.UTF_8);
                } catch (JsonException e) {
                    throw SdkLocalException.create(formatApiName("attach_policy_to_user")+"User zuid json marshalling failed", e);
                }
                try {
                    executionHandler.execute(new ExecutionParams()
                        .withInput(request)
                        .withOperationName("attach_policy_to_user")
                        .withRequestTransformer(new RequestTransformer<AttachPolicyToUsersRequest>() {
                            @Override
                            public Request transform(AttachPolicyToUsersRequest request) {
                                Url.Builder url = createServiceEndpoint()
                                    .addEncodedPathSegments("v1/policies")
                                    .addEncodedPathSegment(request.getPolicyName())
                                    .addEncodedPathSegment("users");
                                if (request.organizationId().isPresent()) {
                                    url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                                }  
                                return Request.builder()
                                        .method(HttpMethod.POST)
                                        .contentStreamProvider(() -> new ByteArrayInputStream(users))
                                    .putHeader("content-type","application/json")
                                    .url(url.build());
                            }
    
                            @Override
                            public EndpointType endpointType() {
                                return EndpointType.service;
                            }
                        })
                    );
                } catch (StratusServiceException e) {  
                        // Mapping is by status alone and no error code is read: every 400 becomes
                        // BadRequestException, every 404 ResourceNotFoundException, every 409
                        // ResourceConflictException, and any other status is rethrown.
                        switch (e.statusCode()) {
                            case 400:
                                throw badRequest(e.response(), formatApiName("attach_policy_to_user") + "Either user or organization not found." , e.serviceRequestId(), e.statusCode());
                            case 404:
                                throw resourceNotFound(e.response(), formatApiName("attach_policy_to_user") + "Policy not found.", e.serviceRequestId(), e.statusCode());
                            case 409:
                                throw resourceConflicted(e.response(), formatApiName("attach_policy_to_user") + "Policy already attached to user", e.serviceRequestId(), e.statusCode());
                            default:
                                throw e;
                        }
                }
            } 
            /**
             * Lists a group's members with a GET on v1/groups/{groupName}/users and parses the
             * array into UserInGroup elements; no service status is translated.
             */
            @Override
    public List<UserInGroup> listGroupUsers(ListGroupUsersRequest request) throws SdkException{
        Response response = executionHandler.execute(new ExecutionParams()
            .withInput(request)
            .withOperationName("list_organization_users")
            .withRequestTransformer(new RequestTransformer<ListGroupUsersRequest>() {
                @Override
                public Request transform(ListGroupUsersRequest request) {
                    Url.Builder url = createServiceEndpoint()
                        .addEncodedPathSegments("v1/groups")
                        .addEncodedPathSegment(request.getGroupName())
                        .addEncodedPathSegment("users");
                    if (request.organizationId().isPresent()) {
                        url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                    }  
                    return Request.builder()
                               .method(HttpMethod.GET)
                        .url(url.build());
                }

                @Override
                public EndpointType endpointType() {
                    return EndpointType.service;
                }
            })
        );
        try{
            byte[] returnedList =  IOUtils.toByteArray(response.content().orElse(null));

            return json.readStringToList(
                new String(returnedList, StandardCharsets.UTF_8),
                new Type<List<UserInGroup>>() {}
            );
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("list_group_users") + " unable to transform JSON response", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_group_users") + " unable to read data from response body", e);
        }
    }


    /**
     * Lists the policies attached to one user with a GET on v1/policies/users/{userZuid}. Fetch
     * and parse share one try, so a service 400 becomes BadRequestException and a failure to read
     * the body becomes SdkLocalException.
     */
    @Override
    public List<UserPolicy> listUserPolicy(ListUserPoliciesRequest request) throws StratusServiceException  {
        try{
            Response response = executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("list_user_policies")
                .withRequestTransformer(new RequestTransformer<ListUserPoliciesRequest>() {
                    @Override
                    public Request transform(ListUserPoliciesRequest request) {
                        Url.Builder url = createServiceEndpoint()
                            .addEncodedPathSegments("v1/policies")
                            .addEncodedPathSegment("users")
                            .addEncodedPathSegment(request.getUserZuid());
                        if (request. organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }  
                        return Request.builder()
                                   .method(HttpMethod.GET)
                            .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                })
            );

            // The body is parsed into UserPolicy elements, the same element type
            // listIdentityPolicy returns.
            byte[] returnedList =  IOUtils.toByteArray(response.content().orElse(null));
            return json.readStringToList(
                new String(returnedList, StandardCharsets.UTF_8),
                new Type<List<UserPolicy>>() {}
            );
            
        }catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    throw badRequest(e.response(), formatApiName("list_user_policies") + "Organization not found", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }  
        }
        catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_user_policies") + " unable to read data from response body", e);
        }
    }
    /**
     * Same flow as listUserPolicy for a group: a GET on v1/policies/groups/{groupName}, parsed
     * into GroupPolicy elements, with every 400 reported as an unknown organization.
     */
    @Override
    public List<GroupPolicy> listGroupPolicies(ListGroupPoliciesRequest request) throws StratusServiceException {
        
        try{
            Response response = executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("list_group_policies")
                .withRequestTransformer(new RequestTransformer<ListGroupPoliciesRequest>() {
                    @Override
                    public Request transform(ListGroupPoliciesRequest request) {
                        Url.Builder url = createServiceEndpoint()
                            .addEncodedPathSegments("v1/policies")
                            .addEncodedPathSegment("groups")
                            .addEncodedPathSegment(request.getGroupName());
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }  
                        return Request.builder()
                                   .method(HttpMethod.GET)
                            .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                })
            );

            byte[] returnedList =  IOUtils.toByteArray(response.content().orElse(null));
            return json.readStringToList(
                new String(returnedList, StandardCharsets.UTF_8),
                new Type<List<GroupPolicy>>() {}
            );
            
        }catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    throw badRequest(e.response(), formatApiName("list_group_policies") + "Organization not found", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }  
        }
        catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_group_policies") + " unable to read data from response body", e);
        }
    }       
           /**
            * Removes users from a group with a POST to v1/groups/{groupName}/users/deregister, ids
            * as the JSON body; the error mapping follows addUsersToGroups except that 409 is
            * matched on user_not_member.
            */
           @Override
    public void removeUsersFromGroups(RemoveUsersFromGroupRequest request) throws StratusServiceException {
        byte[] users;
        try {
            users = json.writeString(request.getUser_ids()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("remove_group_users") +"User Email json marshalling failed", e);
        }
        

        try {
            executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("remove_group_users")
                .withRequestTransformer(new RequestTransformer<RemoveUsersFromGroupRequest>() {
                    @Override
                    public Request transform(RemoveUsersFromGroupRequest request) {
                        Url.Builder url = createServiceEndpoint()
                            .addEncodedPathSegments("v1/groups")
                            .addEncodedPathSegment(request.getGroupName())
                            .addEncodedPathSegment("users")
                            .addEncodedPathSegment("deregister");
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }  
                        return Request.builder()
                                  .method(HttpMethod.POST)
                                  .contentStreamProvider(() -> new ByteArrayInputStream(users))
                            .putHeader("content-type","application/json")
                            .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                })
            );
        } catch (StratusServiceException e) {
                if(e.statusCode() == 400) {  
                 if(e.error().isPresent() && ApiError.unknown_user == ApiError.forName(e.error().get().errorCode())) {
                     throw resourceNotFound(e.response(), formatApiName("remove_group_users") + "Unknown user ", e.serviceRequestId(), e.statusCode());
                 }
                    else if(e.error().isPresent() && ApiError.account_not_confirmed == ApiError.forName(e.error().get().errorCode())){
                    throw resourceNotFound(e.response(), formatApiName("remove_group_users")+"user not confirmed", e.serviceRequestId(), e.statusCode());
                 } 
               }
               else if(e.statusCode() == 409) {  
                if(e.error().isPresent() && ApiError.user_not_member == ApiError.forName(e.error().get().errorCode())){
                    throw resourceNotFound(e.response(), formatApiName("remove_group_users")+"User not part of group", e.serviceRequestId(), e.statusCode());
                }  
              }
               else if(e.statusCode() == 404) {  
                if(e.error().isPresent() && ApiError.group_not_found == ApiError.forName(e.error().get().errorCode())){
                    throw resourceNotFound(e.response(), formatApiName("remove_group_users")+"Group not found", e.serviceRequestId(), e.statusCode());
                }  
              }
              else if(e.statusCode() == 413) {  
                if(e.error().isPresent() && ApiError.input_too_large == ApiError.forName(e.error().get().errorCode())){
                    throw resourceNotFound(e.response(), formatApiName("add_organization_users")+"input too large", e.serviceRequestId(), e.statusCode());
                }  
              }
            throw e;
        }
    }

    /**
     * Detaches a policy from users with a DELETE on v1/policies/{policyName}/users whose body
     * carries the ZUIDs; every 400 and every 404 is mapped by status alone.
     */
    @Override
    public void removePolicyFromUsers(RemovePolicyFromUsersRequest request)
            throws StratusServiceException {
        byte[] users;
        try {
            users = json.writeString(request.getUserZuids()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("remove_policy_from_user")+"User zuid json marshalling failed", e);
        }
        try {
            executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("remove_policy_from_user")
                .withRequestTransformer(new RequestTransformer<RemovePolicyFromUsersRequest>() {
                    @Override
                    public Request transform(RemovePolicyFromUsersRequest request) {
                        Url.Builder url = createServiceEndpoint()
                            .addEncodedPathSegments("v1/policies")
                            .addEncodedPathSegment(request.getPolicyName())
                            .addEncodedPathSegment("users");
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }  
                        return Request.builder()
                                  .method(HttpMethod.DELETE)
                                  .contentStreamProvider(() -> new ByteArrayInputStream(users))
                            .putHeader("content-type","application/json")
                            .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                })
            );
        } catch (StratusServiceException e) {  
            switch (e.statusCode()) {
                case 400:
                    throw badRequest(e.response(), formatApiName("remove_policy_from_user") + "Organization not found", e.serviceRequestId(), e.statusCode());
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("remove_policy_from_user") + "Policy not found", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
    }  
}

/**
 * Attaches a policy to groups with a POST to v1/policies/{policyName}/groups; whatever
 * getGroupName returns is marshalled as the JSON body.
 */
@Override
public void attachPolicyToGroups(AttachPoliciesToGroups request)
        throws StratusServiceException {
        byte[] groups;
        try {
            groups = json.writeString(request.getGroupName()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("attach_policy_to_groups")+"User Email json marshalling failed", e);
        }
        try {
            executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("attach_policy_to_groups")
                .withRequestTransformer(new RequestTransformer<AttachPoliciesToGroups>() {
                    @Override
                    public Request transform(AttachPoliciesToGroups request) {
                        Url.Builder url = createServiceEndpoint()
                            .addEncodedPathSegments("v1/policies")
                            .addEncodedPathSegment(request.getPolicyName())
                            .addEncodedPathSegment("groups");
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }  
                        return Request.builder()
                                  .method(HttpMethod.POST)
                                  .contentStreamProvider(() -> new ByteArrayInputStream(groups))
                            .putHeader("content-type","application/json")
                            .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                })
            );
        } catch (StratusServiceException e) {  
            // Status-only mapping: 400 is reported as a malformed body, 404 as a missing policy or
            // group, 409 as a policy already attached.
            switch (e.statusCode()) {
                case 400:
                    throw badRequest(e.response(), formatApiName("attach_policy_to_groups") + "Invalid JSON structure", e.serviceRequestId(), e.statusCode());
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("attach_policy_to_groups") + "Either policy or group not found", e.serviceRequestId(), e.statusCode());
                case 409:
                    throw resourceConflicted(e.response(), formatApiName("attach_policy_to_groups") + "Policy already attached to group", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
    }  
}  
/**
 * Reverse of attachPolicyToGroups: a DELETE on the same v1/policies/{policyName}/groups path, the
 * names from getGroupNames as body.
 */
@Override
public void removePolicyFromGroups(RemovePoliciesFromGroups request)
        throws StratusServiceException {
        byte[] groups;
        try {
            groups = json.writeString(request.getGroupNames()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("remove_policy_from_groups")+"User Email json marshalling failed", e);
        }
        try {
            executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("remove_policy_from_groups")
                .withRequestTransformer(new RequestTransformer<RemovePoliciesFromGroups>() {
                    @Override
                    public Request transform(RemovePoliciesFromGroups request) {
                        Url.Builder url = createServiceEndpoint()
                            .addEncodedPathSegments("v1/policies")
                            .addEncodedPathSegment(request.getPolicyName())
                            .addEncodedPathSegment("groups");
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }  
                        return Request.builder()
                                  .method(HttpMethod.DELETE)
                                  .contentStreamProvider(() -> new ByteArrayInputStream(groups))
                            .putHeader("content-type","application/json")
                            .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                })
            );
        } catch (StratusServiceException e) {  
            switch (e.statusCode()) {
                case 400:
                    throw badRequest(e.response(), formatApiName("remove_policy_from_groups") + "one or more groups not found", e.serviceRequestId(), e.statusCode());
                case 404:
                    // The 404 message names the policy, for example
                    // [remove_policy_from_groups]policy [readers] not found.
                    throw resourceNotFound(e.response(), formatApiName("remove_policy_from_groups") + "policy ["+request.getPolicyName()+"] not found", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
    }  
}  


    /**
     * Creates a trusted signer with a PUT to v1/trusted-signers/{signerName}; no body is sent, the
     * reply is not read, and no service status is translated.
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
                        // absent. Every operation below handles it the same way.
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }

                        return Request.builder()
                                .method(HttpMethod.PUT)
                                .url(url.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                }));
    }

    /**
     * Reads one trusted signer with a GET on the same path and lets a JsonResponseHandler parse it
     * into TrustedSigner; service failures pass through untranslated.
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
                            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }

                        return Request.builder()
                                .method(HttpMethod.GET)
                                .url(urlBuilder.build());
                    }

                    @Override
                    public EndpointType endpointType() {
                        return EndpointType.service;
                    }
                }), new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), TrustedSigner.class));
    }

    /**
     * Lists trusted signers with a GET on v1/trusted-signers and parses the array into
     * TrustedSigner elements.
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
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
            // get() assumes the response has content; an absent body throws NoSuchElementException
            // here rather than an SdkLocalException.
            byte[] returnedList = IOUtils.toByteArray((InputStream) response.content().get());
            Type targetClassType = new Type<List<TrustedSigner>>() {
            };
            return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), targetClassType);
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("list_trusted_signers") + " unable to transform JSON response", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_trusted_signers") + " unable to read data from response body", e);
        }
    }

    /**
     * Deletes a signer with a DELETE on v1/trusted-signers/{signerName}.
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
                                url.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
            // Every 404 becomes ResourceNotFoundException whose message names the signer, without
            // the bracketed api-name prefix used by most other messages.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(),
                        "signer [" + request.getSignerName() + "] does not exist",
                        e.serviceRequestId(),
                        e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Creates a bucket with a PUT to the bucket's own host, switching features on through request
     * headers, and returns the Bucket converted from the BucketInfo in the reply.
     */
    @Override
    public Bucket createBucket(CreateBucketRequest request) throws SdkException {
        try {
            // Name checks run before any network call; an IllegalArgumentException from the
            // validator is rewrapped as IllegalBucketNameException whose message is
            // [create_bucket] followed by a space and the validator's message.
            NameValidator.validateBucketName(request.getBucketName(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalBucketNameException(formatApiName("create_bucket") + " " + e.getMessage());
        }

        try {
            final Response createBucketResponse = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("create_bucket")
                    .withRequestTransformer(new RequestTransformer<CreateBucketRequest>() {
                        @Override
                        public Request transform(CreateBucketRequest request) {
                            // createVHSEndpoint puts the name in the host, so the PUT has no path:
                            // creating bucket photos targets the host photos followed by a dot and
                            // the virtual host name.
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName());

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }

                            final Request httpRequest = Request.builder()
                                    .method(HttpMethod.PUT)
                                    .url(urlBuilder.build());

                            // The five feature headers are sent on every create as the
                            // String.valueOf text of each option, so each feature's setting is
                            // stated in the request.
                            httpRequest.appendHeader("default-encryption", String.valueOf(request.enableDefaultEncryption()));
                            httpRequest.appendHeader("versioning", String.valueOf(request.enableObjectVersioning()));
                            httpRequest.appendHeader("indexing", String.valueOf(request.enableObjectIndexing()));
                            httpRequest.appendHeader("preview", String.valueOf(request.enablePreview()));
                            httpRequest.appendHeader("partitioning", String.valueOf(request.enablePartitioning()));

                            // canned-policy is the only optional header; the toString() text of
                            // the policy value is sent.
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

            // The body is read fully, parsed as BucketInfo and converted with toImmutableBucket
            // into the returned Bucket.
            byte[] responseInBytes = IOUtils.toByteArray((InputStream) createBucketResponse.content().orElse(null));
            return json.readString(new String(responseInBytes, StandardCharsets.UTF_8), BucketInfo.class).toImmutableBucket();
        } catch (StratusServiceException e) {
            // A 409 means the name is taken; the exception is built directly rather than through
            // resourceConflicted, and its message carries no api-name prefix.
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
     * Deletes a bucket with a DELETE on its host; unlike createBucket, a validation failure is not
     * rewrapped, so the caller sees whatever validateBucketName throws.
     */
    @Override
    public void deleteBucket(DeleteBucketRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);

        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("delete_bucket")
                    .withRequestTransformer(new RequestTransformer<DeleteBucketRequest>() {
                        @Override
                        public Request transform(DeleteBucketRequest request) {
                            final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName());

                            // force=true is added only when forceEmpty() is true, so an ordinary
                            // delete sends no force parameter at all.
                            if (request.forceEmpty()) {
                                urlBuilder.addEncodedQueryParameter("force", "true");
                            }

                            if (request.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
            // Every 404 is reported as the bucket not existing, with no api-name prefix in the
            // message.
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
     * Checks that a bucket exists with a HEAD request and returns a Bucket holding only the name;
     * a 404 yields Optional.empty() instead of an exception.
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
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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

            // Any status other than 200 that execute returns, even another 2xx such as 204, is
            // turned into a StratusServiceException here; because it is thrown inside the try, a
            // 404 built this way also ends in Optional.empty().
            if (response.statusCode() != 200) {
                throw createServiceException(response);
            }
            // No response header is read; the Bucket is built from the requested name alone.
            return Optional.of(Bucket.builder(request.getBucketName()).build());
        } catch (StratusServiceException e) {
            // 404 is the only status that means absent; it is logged at debug level, and every
            // other failure is rethrown.
            if (e.statusCode() == 404) {
                LOGGER.debug(() -> String.format("bucket [%s] does not exist", request.getBucketName()));
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * Lists every bucket with one GET on the single segment buckets of the service host, with no
     * version prefix, and converts each BucketInfo to an immutable Bucket.
     */
    @Override
    public List<Bucket> listBuckets(ListBucketsRequest request) throws SdkException {
        final Response response = executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("list_buckets")
                .withRequestTransformer(new RequestTransformer<ListBucketsRequest>() {
                    @Override
                    public Request transform(ListBucketsRequest request) {
                        final Url.Builder urlBuilder = createServiceEndpoint()
                                .addEncodedPathSegment("buckets");

                        if (request.organizationId().isPresent()) {
                            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
            List<Bucket> buckets = new ArrayList<>();
            // Conversion keeps the order of the JSON array; an empty array yields an empty list.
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
     * Pages through buckets with a GET on v2/buckets; the BucketListing returned carries the
     * continuation token that listNextBatchOfBuckets feeds back.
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
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }

                            // maxBuckets is sent only when set and the token only when non-empty,
                            // so a first page is requested by leaving the token null or empty.
                            if (Objects.nonNull(request.getMaxBuckets())) {
                                urlBuilder.addEncodedQueryParameter("maxBuckets", String.valueOf(request.getMaxBuckets()));
                            }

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
                    }), new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), BucketListing.class));

        } catch (StratusServiceException e) {
            // Every 400 is reported as a bad continuation token, with the service's own message
            // appended after the fixed text.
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
     * Reads bucket metrics with a GET on the bucket host carrying a valueless metrics parameter;
     * no service status is translated.
     */
    @Override
    public BucketMetricsResult getBucketMetrics(GetBucketMetricsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);

        return executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("get_bucket_metrics")
                .withRequestTransformer(new RequestTransformer<GetBucketMetricsRequest>() {
                    @Override
                    public Request transform(GetBucketMetricsRequest request) {
                        final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                .addEncodedQueryParameter("metrics", null);

                        if (request.organizationId().isPresent()) {
                            urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }

                        // metricsType is added only when it is non-null and non-empty, so an empty
                        // string is treated the same as no filter.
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
                }), new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), BucketMetricsResult.class));

    }

    /**
     * Replaces the bucket's CORS rules with a PUT of the marshalled rules; the valueless cors
     * parameter is what separates this URL from the plain bucket PUT used by createBucket.
     */
    @Override
    public void putCorsConfiguration(PutBucketCorsRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);

        // Marshalled before the request so that a JSON failure is a local error and nothing is
        // sent.
        byte[] cors;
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
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
                            }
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
            // Any 404 is reported as a missing bucket, with a message such as [put_cors]bucket
            // [photos] does not exist.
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
     * Reads the CORS rules with a GET on the same cors URL and parses the body into
     * CORSConfiguration.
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
                                urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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

            byte[] cors = IOUtils.toByteArray((InputStream) response.content().orElse(null));
            return json.readString(new String(cors, StandardCharsets.UTF_8), CORSConfiguration.class);
        } catch (StratusServiceException e) {
            // Unlike the CSP, lifecycle and edge-cache getters, every 404 here throws instead of
            // producing an empty result.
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


	/**
	 * Stores the CSP configuration with a PUT of the marshalled CspConfiguration on the bucket
	 * host's csp parameter; every 404 is reported as a missing bucket.
	 */
	@Override
	public void putCspConfiguration(PutBucketCspRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final byte[] csp;
    	try {
    		csp = json.writeString(request.getCspConfiguration()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("put_csp") + " CSP configuration json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("put_csp").withRequestTransformer(new RequestTransformer<PutBucketCspRequest>() {

    			@Override
    			public Request transform(final PutBucketCspRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("csp", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				return Request.builder()
    						.method(HttpMethod.PUT)
    						.contentStreamProvider(()-> new ByteArrayInputStream(csp))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("put_csp") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	/**
	 * Reads the CSP configuration with a GET on the csp parameter of the bucket host.
	 */
	@Override
	public Optional<CspConfiguration> getCspConfiguration(GetBucketCspRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final Response response;
    	try {
    		response = executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("get_csp").withRequestTransformer(new RequestTransformer<GetBucketCspRequest>() {

    			@Override
    			public Request transform(final GetBucketCspRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("csp", null);
    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
    		final byte[] csp = IOUtils.toByteArray(response.content().orElse(null));
    		// Optional.of is used, so a null parse result would throw NullPointerException, while
    		// the lifecycle and edge-cache getters use ofNullable.
    		return Optional.of(json.readString(new String(csp, StandardCharsets.UTF_8), CspConfiguration.class));
    	} catch (StratusServiceException e) {
    		// A 404 is split by error code: bucket_not_found throws, while any other 404 is read
    		// as no CSP configuration and yields Optional.empty().
    		if (e.statusCode() == 404) {
    			if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
    				throw resourceNotFound(e.response(), formatApiName("get_csp") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    			}
    			return Optional.empty();
    		}
    		throw e;
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("get_csp") + " unable to unmarshall CSP json", e);
    	}
    	catch (IOException e) {
    		throw SdkLocalException.create(formatApiName("get_csp") + " unable to read data from response body", e);
    	}
	}
	/**
	 * Stores the website configuration with a PUT on the website parameter of the bucket host;
	 * updateWebsiteConfiguration sends the same body to the same URL with PATCH.
	 */
	@Override
	public void putWebsiteConfiguration(WebsiteConfigurationRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final byte[] website;
    	try {
    		website = json.writeString(request.getWebsiteConfiguration()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("update_website_configuration") + " Website configuration json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("update_website_configuration").withRequestTransformer(new RequestTransformer<WebsiteConfigurationRequest>() {

    			@Override
    			public Request transform(final WebsiteConfigurationRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("website", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				return Request.builder()
    						.method(HttpMethod.PUT)
    						.contentStreamProvider(()-> new ByteArrayInputStream(website))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("update_website_configuration") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	/**
	 * Same URL and JSON body as putWebsiteConfiguration, sent with PATCH instead of PUT; every 404
	 * is reported as a missing bucket.
	 */
	@Override
	public void updateWebsiteConfiguration(WebsiteConfigurationRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final byte[] website;
    	try {
    		website = json.writeString(request.getWebsiteConfiguration()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("put_website_configuration") + " Website configuration json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("put_website_configuration").withRequestTransformer(new RequestTransformer<WebsiteConfigurationRequest>() {

    			@Override
    			public Request transform(final WebsiteConfigurationRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("website", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				return Request.builder()
    						.method(HttpMethod.PATCH)
    						.contentStreamProvider(()-> new ByteArrayInputStream(website))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("put_website_configuration") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	/**
	 * Sets the bucket policy with a PUT of the marshalled policy on the policy parameter; the
	 * local array named cors holds those policy bytes.
	 */
	@Override
	public void putBucketPolicy(PutBucketPolicyRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	final byte[] cors;
    	try {
    		cors = json.writeString(request.getPolicy()).getBytes(StandardCharsets.UTF_8);
    	} catch (JsonException e) {
    		throw SdkLocalException.create(formatApiName("put_policy") + " Policy json marshalling failed", e);
    	}
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("put_policy").withRequestTransformer(new RequestTransformer<PutBucketPolicyRequest>() {

    			@Override
    			public Request transform(final PutBucketPolicyRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("policy", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
    				}
    				return Request.builder()
    						.method(HttpMethod.PUT)
    						.contentStreamProvider(()-> new ByteArrayInputStream(cors))
    						.putHeader("content-type", "application/json")
    						.url(urlBuilder.build());
    			}

    			@Override
    			public EndpointType endpointType() {
    				return EndpointType.vhs;
    			}
    		}));
    	} catch (StratusServiceException e) {
    		if (e.statusCode() == 404) {
    			throw resourceNotFound(e.response(), formatApiName("put_policy") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		}
    		throw e;
    	}
	}
	/**
	 * Removes the website configuration with a DELETE on the website parameter; every 404 is
	 * reported as a missing bucket.
	 */
	@Override
	public void deleteWebsiteConfiguration(DeleteWebsiteConfigurationRequest request) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
    	try {
    		executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("delete_website_configuration").withRequestTransformer(new RequestTransformer<DeleteWebsiteConfigurationRequest>() {

    			@Override
    			public Request transform(final DeleteWebsiteConfigurationRequest request) {
    				final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
    						.addEncodedQueryParameter("website", null);

    				if (request.organizationId().isPresent()) {
    					urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
    		switch(e.statusCode()) {
    		case 404:
    			throw resourceNotFound(e.response(), formatApiName("delete_website_configuration") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
    		default:throw e;
    		}
    	}
	}
	/**
	 * Sets lifecycle rules with a PUT on the lifecycle parameter; unlike most bucket calls in this
	 * class, the bucket name is not validated locally first.
	 */
	@Override
	public void putLifecycleConfiguration(LifecycleConfigurationRequest lifecycleConfigurationRequest) throws SdkException {
		final byte[] lifecycle_json_bytes_array;
		try {
			lifecycle_json_bytes_array = json.writeString(lifecycleConfigurationRequest.getLifecycleConfiguration()).getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("put_lifecycle_configuration") + "failed to generate byte array for lifecycle configuration json", e);
		}
		try {
			executionHandler.execute(new ExecutionParams().withInput(lifecycleConfigurationRequest).withOperationName("put_lifecycle_configuration").withRequestTransformer(new RequestTransformer<LifecycleConfigurationRequest>() {

				@Override
				public Request transform(final LifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
							.addEncodedQueryParameter("lifecycle", null);

					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
					}
					return Request.builder()
							.method(HttpMethod.PUT)
							.contentStreamProvider(()-> new ByteArrayInputStream(lifecycle_json_bytes_array))
							.putHeader("content-type", "application/json")
							.url(urlBuilder.build());
				}

				@Override
				public EndpointType endpointType() {
					return EndpointType.vhs;
				}
			}));
		} catch (StratusServiceException e) {
			// Order matters: 400 and 409 are decided by status first, then any remaining status is
			// checked for bucket_not_found. A 400 keeps the service message without prefix, while
			// a 409 gets the bracketed api name in front.
			if (e.statusCode() == 400) {
				throw badRequest(e.response(), e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else if (e.statusCode() == 409) {
				throw resourceConflicted(e.response(), formatApiName("put_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
				throw resourceNotFound(e.response(), formatApiName("put_lifecycle_configuration")+ "bucket [" + lifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
	}

	/**
	 * Reads lifecycle rules with a GET on the lifecycle parameter and wraps the parsed
	 * configuration in an Optional.
	 */
	@Override
	public Optional<LifecycleConfiguration> getLifecycleConfiguration(GetLifecycleConfigurationRequest getLifecycleConfigurationRequest) throws SdkException {
		try {
			final Response response = executionHandler.execute(new ExecutionParams().withInput(getLifecycleConfigurationRequest).withOperationName("get_lifecycle_configuration").withRequestTransformer(new RequestTransformer<GetLifecycleConfigurationRequest>() {

				@Override
				public Request transform(final GetLifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
							.addEncodedQueryParameter("lifecycle", null);
					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
			final byte[] lifecycle_bytes_array = IOUtils.toByteArray(response.content().orElse(null));
			final String lifecycleConfiguration = new String(lifecycle_bytes_array, StandardCharsets.UTF_8);
			// ofNullable turns a null parse result into an empty Optional instead of throwing.
			return Optional.ofNullable(json.readString(lifecycleConfiguration, LifecycleConfiguration.class));

		}catch(StratusServiceException e) {
			// A 404 with bucket_not_found throws; any other 404 is read as no rules configured and
			// yields Optional.empty().
			if(e.statusCode() == 404) {
				if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("get_lifecycle_configuration") + "bucket [" + getLifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				return Optional.empty();
			}
			throw e;
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("get_lifecycle_configuration") + " unable to parse lifecycle configuration json from response", e);
		} catch (IOException e) {
			throw SdkLocalException.create(formatApiName("get_lifecycle_configuration") + " unable to read data from response body", e);
		}
	}

	/**
	 * Changes lifecycle rules with a PATCH of the marshalled configuration on the lifecycle
	 * parameter.
	 */
	@Override
	public void updateLifecycleConfiguration(LifecycleConfigurationRequest lifecycleConfigurationRequest) throws SdkException {
		final byte[] lifecycle_json_bytes_array;
		try {
			lifecycle_json_bytes_array = json.writeString((lifecycleConfigurationRequest.getLifecycleConfiguration())).getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			throw SdkLocalException.create(formatApiName("update_lifecycle_configuration") + "failed to generate byte array for lifecycle configuration json", e);
		}

		try {
			executionHandler.execute(new ExecutionParams().withInput(lifecycleConfigurationRequest).withOperationName("update_lifecycle_configuration").withRequestTransformer(new RequestTransformer<LifecycleConfigurationRequest>() {

				@Override
				public Request transform(final LifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
							.addEncodedQueryParameter("lifecycle", null);

					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
					}
					return Request.builder()
							.method(HttpMethod.PATCH)
							.contentStreamProvider(()-> new ByteArrayInputStream(lifecycle_json_bytes_array))
							.putHeader("content-type", "application/json")
							.url(urlBuilder.build());
				}

				@Override
				public EndpointType endpointType() {
					return EndpointType.vhs;
				}
			}));
		} catch (StratusServiceException e) {

			// 400 becomes BadRequestException with the service message; both 404 branches throw
			// ResourceNotFoundException, the bucket case with a bucket message and any other 404
			// with the service message; all other statuses are rethrown.
			if (e.statusCode() == 400) {
				throw badRequest(e.response(), formatApiName("update_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else if (e.statusCode() == 404) {
				if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("update_lifecycle_configuration")+ "bucket [" + lifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), formatApiName("update_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
	}
	/**
	 * Deletes lifecycle rules with a DELETE on the lifecycle parameter.
	 */
	@Override
	public void deleteLifecycleConfiguration(DeleteLifecycleConfigurationRequest deleteLifecycleConfigurationRequest) throws SdkException {

		try {
			executionHandler.execute(new ExecutionParams().withInput(deleteLifecycleConfigurationRequest).withOperationName("delete_lifecycle_configuration").withRequestTransformer(new RequestTransformer<DeleteLifecycleConfigurationRequest>() {

				@Override
				public Request transform(final DeleteLifecycleConfigurationRequest request) {
					final Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName()).addEncodedQueryParameter("lifecycle", null);

					if (request.organizationId().isPresent()) {
						urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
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
			// A 404 is always raised as ResourceNotFoundException, its message chosen by whether
			// the code is bucket_not_found.
			if (e.statusCode() == 404) {
				if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
					throw resourceNotFound(e.response(), formatApiName("delete_lifecycle_configuration") + "bucket [" + deleteLifecycleConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), formatApiName("delete_lifecycle_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}

		}
	}


	/**
	 * Stores the edge-cache configuration with a PUT of the marshalled configuration on the
	 * edge-cache parameter of the bucket host.
	 */
	@Override
    public void putEdgeCacheConfiguration(EdgeCacheConfigurationRequest putEdgeCacheConfigurationRequest) throws SdkException
    {
        byte[] edgeCacheJsonBytes;
        try
        {
            edgeCacheJsonBytes = json.writeString(putEdgeCacheConfigurationRequest.getEdgeCacheConfiguration()).getBytes(StandardCharsets.UTF_8);
        }
        catch(JsonException e)
        {
            throw SdkLocalException.create(formatApiName("put_edge_cache_configuration") + "failed to generate byte array for edge cache configuration json", e);
        }
        try
        {
            // ExecutionParams is typed with the request class here, while most calls in this class
            // use the raw type.
            executionHandler.execute
            (
                new ExecutionParams<EdgeCacheConfigurationRequest>()
                    .withInput(putEdgeCacheConfigurationRequest)
                    .withOperationName("put_edge_cache_configuration")
                    .withRequestTransformer(new RequestTransformer<EdgeCacheConfigurationRequest>() {

                        @Override
                        public Request transform(EdgeCacheConfigurationRequest req) 
                        {
                            Url.Builder urlBuilder = createVHSEndpoint(req.getBucketName()).addEncodedQueryParameter("edge-cache", null);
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
                            return EndpointType.vhs;
                        }
                    })
            );
        }
        catch(StratusServiceException e)
        {
            // Same order as putLifecycleConfiguration: 400, then 409, then bucket_not_found for
            // any other status, and finally rethrow.
            if (e.statusCode() == 400)
                throw badRequest(e.response(), e.getMessage(), e.serviceRequestId(), e.statusCode());
            if (e.statusCode() == 409)
                throw resourceConflicted(e.response(), formatApiName("put_edge_cache_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
            if (e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                throw resourceNotFound(e.response(), formatApiName("put_edge_cache_configuration") + "bucket [" + putEdgeCacheConfigurationRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());

            throw e;
        }
    }

    /**
     * Reads the edge-cache configuration with a GET on the edge-cache parameter and wraps the
     * parsed value in an Optional.
     */
    @Override
    public Optional<EdgeCacheConfiguration> getEdgeCacheConfiguration(GetEdgeCacheConfigurationRequest getEdgeCacheConfigurationRequest) throws SdkException
    {
        try
        {
            Response response = executionHandler.execute
            (
                new ExecutionParams<GetEdgeCacheConfigurationRequest>()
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
            String edgeCacheConfigurationJson = new String(edgeCacheBytes, StandardCharsets.UTF_8);

            // ofNullable lets a null parse result become an empty Optional rather than an
            // exception.
            return Optional.ofNullable(json.readString(edgeCacheConfigurationJson, EdgeCacheConfiguration.class));
        }
        catch (StratusServiceException e)
        {
            // bucket_not_found is the only 404 that throws.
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
     * Changes the edge-cache configuration with a PATCH of the marshalled value on the same URL.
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
                new ExecutionParams<EdgeCacheConfigurationRequest>()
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
            // 400 becomes BadRequestException with the service message behind the api name; every
            // 404 becomes ResourceNotFoundException, worded for a missing bucket only when the
            // code is bucket_not_found.
            if(e.statusCode() == 400)
                throw badRequest(e.response(), formatApiName("update_edge_cache_configuration") + e.getMessage(), e.serviceRequestId(), e.statusCode());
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
     * Deletes the edge-cache configuration with a DELETE on the edge-cache parameter.
     */
    @Override
    public void deleteEdgeCacheConfiguration(DeleteEdgeCacheConfigurationRequest deleteEdgeCacheConfigurationRequest) throws SdkException
    {
        try
        {
            executionHandler.execute
            (
                new ExecutionParams<DeleteEdgeCacheConfigurationRequest>()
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
            // Only 404 is translated, its message depending on bucket_not_found; other statuses
            // are rethrown.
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
	 * Deletes the bucket policy with a DELETE on the policy parameter of the bucket host.
	 */
	@Override
    public void deleteBucketPolicy(DeleteBucketPolicyRequest request) throws SdkException
    {
        NameValidator.validateBucketName(request.getBucketName(), true);

        try
        {
            executionHandler.execute
            (
                new ExecutionParams<DeleteBucketPolicyRequest>()
                    .withInput(request)
                    .withOperationName("delete_bucket_policy")
                    .withRequestTransformer(new RequestTransformer<DeleteBucketPolicyRequest>()
                    {
                        @Override
                        public Request transform(DeleteBucketPolicyRequest req) 
                        {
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
            // Every 404 is reported as a missing bucket; other statuses are rethrown.
            switch (e.statusCode())
            {
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("delete_bucket_policy") + "bucket [" + request.getBucketName() +"] does not exist", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        }
    }

    /**
     * Creates an identity policy with a PUT of the policy JSON to v1/policies/{policyName} on the
     * service host.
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
                new ExecutionParams<PutIdentityPolicyRequest>()
                    .withInput(request)
                    .withOperationName("put_identity_policy")
                    .withRequestTransformer(new RequestTransformer<PutIdentityPolicyRequest>() 
                    {
                        @Override
                        public Request transform(PutIdentityPolicyRequest req) 
                        {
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
                            return EndpointType.service;
                        }
                    })
            );
        }
        catch (StratusServiceException e)
        {
            // 409 means a policy with that name exists and 400 that the policy was rejected as
            // invalid; other statuses are rethrown.
            if(e.statusCode() == 409)
                throw resourceConflicted(e.response(), formatApiName("put_identity_policy") + "policy [" + request.getPolicyName() + "] already exists", e.serviceRequestId(), e.statusCode());
            else if(e.statusCode() == 400)
                throw badRequest(e.response(), formatApiName("put_identity_policy") + "invalid policy", e.serviceRequestId(), e.statusCode());
            else
                throw e;
        }
    }

    /**
     * Lists identity policies with a GET on v1/policies and parses them into UserPolicy elements,
     * the same element type listUserPolicy returns.
     */
    @Override
    public List<UserPolicy> listIdentityPolicy(ListIdentityPolicyRequest request)
    {
        try 
        {
            Response response = executionHandler.execute
            (
                new ExecutionParams<ListIdentityPolicyRequest>()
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
            
            // The body is read and parsed inside the same try as the call, so a 400 and a read
            // failure are handled by the catches below.
            byte[] returnedList = IOUtils.toByteArray(response.content().orElse(null));
            return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), new Type<List<UserPolicy>>() {});
        }
        catch (StratusServiceException e)
        {
            // Every 400 becomes BadRequestException worded as an unknown organization.
            switch (e.statusCode())
            {
                case 400:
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
     * Changes an identity policy with a PATCH of the new JSON to v1/policies/{policyName} on the
     * service host.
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
                new ExecutionParams<UpdateIdentityPolicyRequest>()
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
            // 404 names the policy as missing and 400 calls it invalid; other statuses are
            // rethrown.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("update_identity_policy") + "policy [" + request.getPolicyName() + "] not found", e.serviceRequestId(), e.statusCode());
            else if(e.statusCode() == 400)
                throw badRequest(e.response(), formatApiName("update_identity_policy") + "invalid policy", e.serviceRequestId(), e.statusCode());
            else
                throw e;
        }
    }

    /**
     * Reads the website configuration with a GET on the website parameter of the bucket host.
     */
    @Override
    public Optional<WebsiteConfiguration> getWebsiteConfiguration(GetWebsiteConfigurationRequest request) throws SdkException
    {
       
        NameValidator.validateBucketName(request.getBucketName(), true);
        try
        {
            Response response = executionHandler.execute
            (
                new ExecutionParams<GetWebsiteConfigurationRequest>()
                    .withInput(request)
                    .withOperationName("get_website_configuration")
                    .withRequestTransformer(new RequestTransformer<GetWebsiteConfigurationRequest>() {

                        @Override
                        public Request transform(GetWebsiteConfigurationRequest req) 
                        {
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
            // Parsed from the UTF-8 text of the body; ofNullable maps a null result to an empty
            // Optional.
            return Optional.ofNullable(json.readString(new String(website, StandardCharsets.UTF_8), WebsiteConfiguration.class));
        }
        catch (StratusServiceException e)
        {
            // Errors are classified by error code only, whatever the status: bucket_not_found
            // throws, website_not_configured yields Optional.empty(), anything else is rethrown.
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


    /**
     * Reads the bucket policy with a GET on the policy parameter and parses it into a Policy.
     */
    @Override
    public Optional<Policy> getBucketPolicy(GetBucketPolicyRequest request) throws SdkException {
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
            byte[] policy = IOUtils.toByteArray(response.content().orElse(null));
            return Optional.ofNullable(json.readString(new String(policy, StandardCharsets.UTF_8), Policy.class));
        } catch (StratusServiceException e) {
            // Errors are classified by code alone: bucket_not_found throws, policy_not_configured
            // gives Optional.empty(), and anything else is rethrown.
            if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                throw resourceNotFound(e.response(), formatApiName("get_policy") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            else if(e.error().isPresent() && ApiError.policy_not_configured == ApiError.forName(e.error().get().errorCode()))
                return Optional.empty();
            throw e;
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("get_policy") + " unable to unmarshall policy json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_policy") + " unable to read data from response body", e);
        }
    }

    /**
     * Reads one identity policy from v1/policies/{policyName} on the service host.
     */
    @Override
    public Optional<Policy> getIdentityPolicy(GetIdentityPolicyRequest request) throws SdkException {
        try {
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName("get_identity_policy")
                    .withRequestTransformer(new RequestTransformer<GetIdentityPolicyRequest>() {
                        @Override
                        public Request transform(GetIdentityPolicyRequest request) {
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
                            return EndpointType.service;
                        }
                    }));
            byte[] policy = IOUtils.toByteArray(response.content().orElse(null));
            // The local String named json shadows the field, so the parse below reaches the field
            // through this.json.
            String json = new String(policy, StandardCharsets.UTF_8);
            return Optional.ofNullable(this.json.readString(new String(policy, StandardCharsets.UTF_8), Policy.class));
        } catch (StratusServiceException e) {
            // Every 404 is reported as no policy with that name.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("get_identity_policy") + "no policy with name with id [" + request.getPolicyName() + "] found", e.serviceRequestId(), e.statusCode());
            throw e;
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("get_identity_policy") + " unable to unmarshall policy json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_identity_policy") + " unable to read data from response body", e);
        }
    }

    /**
     * Deletes an identity policy with a DELETE on v1/policies/{policyName}; every 404 names the
     * policy as not found.
     */
    @Override
    public void deleteIdentityPolicy(DeleteIdentityPolicyRequest request) throws SdkException {
        try {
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
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("delete_identity_policy") + "policy [" + request.getPolicyName() + "] not found", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    /**
     * Removes the CORS rules with a DELETE on the cors parameter of the bucket host; every 404 is
     * reported as a missing bucket.
     */
    @Override
    public void deleteCorsConfiguration(DeleteBucketCorsRequest request) throws SdkException {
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
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("delete_cors") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    /**
     * Removes the CSP configuration with a DELETE on the csp parameter; every 404 is reported as a
     * missing bucket.
     */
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
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("delete_csp") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    /**
     * Enabling versioning is a bodiless PUT on the bucket host with the versioning parameter, done
     * by putBucketFeatureInternal; the request only contributes its organizationId.
     */
    @Override
    public void putBucketVersioning(PutBucketVersioningRequest request) throws SdkException {
        putBucketFeatureInternal("put_versioning", request.getBucketName(), request, "versioning");
    }

    /**
     * A GET on the same versioning parameter, parsed into BucketVersioning by
     * getBucketFeatureStatusInternal.
     */
    @Override
    public BucketVersioning getBucketVersioning(GetBucketVersioningRequest request) throws SdkException {
        return getBucketFeatureStatusInternal("get_versioning", request.getBucketName(), "versioning", request, BucketVersioning.class);
    }

    /**
     * Suspending is a DELETE on the same parameter, done by removeBucketFeatureInternal.
     */
    @Override
    public void suspendBucketVersioning(SuspendBucketVersioningRequest request) throws SdkException {
        removeBucketFeatureInternal("suspend_versioning", request.getBucketName(), "versioning", request);
    }

    /**
     * Same put, get and suspend pattern as versioning, with preview as the feature parameter.
     */
    @Override
    public void putObjectsPreviewing(PutObjectsPreviewingRequest request) throws SdkException {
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

    /**
     * Encryption follows the same pattern with the encryption parameter; deleteBucketEncryption
     * performs the DELETE.
     */
    @Override
    public void putBucketEncryption(PutBucketEncryptionRequest request) throws SdkException {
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

    /**
     * Stores notification settings with a PUT of the marshalled notification on the notification
     * parameter of the bucket host.
     */
    @Override
    public void putBucketNotification(PutBucketNotificationRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        final byte[] notification;
        try {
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
            // Every 404 is reported as a missing bucket; other statuses are rethrown.
            switch (e.statusCode()) {
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("put_bucket_notification") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        }
    }

    /**
     * Deletes notification settings with a DELETE on the notification parameter.
     */
    @Override
    public void deleteBucketNotification(DeleteBucketNotificationRequest request) throws SdkException {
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
            // Both 404 branches throw, naming either the bucket or its notification settings as
            // missing depending on bucket_not_found.
            if(e.statusCode() == 404) {
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode()))
                    throw resourceNotFound(e.response(), formatApiName("delete_bucket_notification") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                else
                    throw resourceNotFound(e.response(), formatApiName("delete_bucket_notification") + "notification for bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Reads notification settings with a GET on the notification parameter and parses them into
     * BucketNotification.
     */
    @Override
    public BucketNotification getBucketNotification(GetBucketNotificationRequest request) throws SdkException {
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
            // get() assumes a body; an absent one throws NoSuchElementException here.
            byte[] bucketNotification = IOUtils.toByteArray(response.content().get());
            return json.readString(new String(bucketNotification, StandardCharsets.UTF_8), BucketNotification.class);
        } catch (StratusServiceException e) {
            // Every 404 is reported as a missing bucket.
            if(e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName("get_notification") + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        } catch (JsonException e) {
            throw SdkLocalException.create(formatApiName("get_notification") + " unable to unmarshall Notifications json", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("get_notification") + " unable to read data from response body", e);
        }
    }

    /**
     * Indexing uses the indexing parameter with the same put, get and suspend helpers as
     * versioning.
     */
    @Override
    public void putBucketIndexing(PutBucketIndexingRequest request) throws SdkException {
        putBucketFeatureInternal("put_indexing", request.getBucketName(), request, "indexing");
    }

    @Override
    public BucketIndexing getBucketIndexing(GetBucketIndexingRequest request) throws SdkException {
        return getBucketFeatureStatusInternal("get_indexing", request.getBucketName(), "indexing", request, BucketIndexing.class);
    }

    @Override
    public void suspendBucketIndexing(SuspendBucketIndexingRequest request) throws SdkException {
        removeBucketFeatureInternal("suspend_indexing", request.getBucketName(), "indexing", request);
    }

    // internal methods

    private <R extends StratusRequest, T extends JsonPojo> T getBucketFeatureStatusInternal(String apiName, final String bucketName, final String featureName, R request, Class<T> type) throws SdkException {
        // Shared getter for the feature parameters: bucketName and featureName come from the
        // caller, and the request object contributes only its organizationId; a
        // JsonResponseHandler parses the reply into the requested type.
        try {
            return executionHandler.execute(new ExecutionParams<R>()
                            .withInput(request)
                            .withOperationName(apiName)
                            .withRequestTransformer(new RequestTransformer<R>() {
                                @Override
                                public Request transform(R request) {
                                    // For featureName versioning and bucket b, the URL is the host
                                    // b followed by a dot and the virtual host name, with a
                                    // valueless versioning parameter and no path.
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
            // Every 404 becomes a missing-bucket error worded with apiName, for example
            // [get_versioning]bucket [b] does not exist.
            if (e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName(apiName) + "bucket [" + bucketName + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }

    /**
     * Bodiless PUT that switches a feature on; none of the three feature helpers validates
     * bucketName, and neither do the public wrappers that call them.
     */
    private <R extends StratusRequest> void putBucketFeatureInternal(String apiName, final String bucketName, R request, String featureName) throws SdkException {
        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(request)
                    .withOperationName(apiName)
                    .withRequestTransformer(new RequestTransformer<R>() {
                        @Override
                        public Request transform(R request) {
                            // featureName is a valueless query parameter, so the same bucket host
                            // serves all features and the parameter alone selects one.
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
            if (e.statusCode() == 404)
                throw resourceNotFound(e.response(), formatApiName(apiName) + "bucket [" + bucketName + "] does not exist", e.serviceRequestId(), e.statusCode());
            throw e;
        }
    }


    /**
     * Uploads an object: the name checks run first, PutObjectRequestTransformer builds the request
     * from the request object and the virtual host name, and the inline response transformer turns
     * a successful response into a PutObjectResponse.
     */
    @Override
    public PutObjectResponse putObject(PutObjectRequest putObjectRequest) throws SdkException {

        // A bad bucket name surfaces as whatever validateBucketName throws, while a bad key is
        // rewrapped as IllegalObjectNameException.
        NameValidator.validateBucketName(putObjectRequest.getBucketName(), true);

        try {
            NameValidator.validateKeyName(putObjectRequest.getKey(), true);
        } catch (IllegalArgumentException e) {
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
                            // ETag and version id are taken from the etag and version-id response
                            // headers and are null when absent.
                            if (response.isSuccessful()) {
                                PutObjectResponse.Builder putObjectResponseBuilder = PutObjectResponse.builder()
                                        .response(response)
                                        .eTag(response.firstMatchingHeader("etag").orElse(null))
                                        .versionId(response.firstMatchingHeader("version-id").orElse(null));
                                // Only uploads flagged extractAndUpload read the body, which may
                                // then hold the zip-extraction task; an empty body leaves
                                // zipExtractTaskInfo unset.
                                if (putObjectRequest.extractAndUpload()) {
                                    try {
                                        byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
                                        // Comparing with the empty array is a length-zero test.
                                        if (!Arrays.equals(responseContent, IOUtils.EMPTY_BYTE_ARRAY)) {
                                            String responseBody = new String(responseContent, StandardCharsets.UTF_8);
                                            ZipExtractTask zipExtractTaskInfo = json.readString(responseBody, ZipExtractTask.class);
                                            putObjectResponseBuilder.zipExtractTaskInfo(zipExtractTaskInfo);
                                        }
                                    } catch (JsonException e) {
                                        throw SdkLocalException.create(String.format("%s unable to unmarshall zip extract task json", formatApiName("put_object")), e);
                                    } catch (IOException e) {
                                        throw SdkLocalException.create(String.format("%s unable to read data from response body", formatApiName("put_object")), e);
                                    }

                                }

                                return putObjectResponseBuilder.build();
                            } else {
                                // An unsuccessful response is converted into a
                                // StratusServiceException carrying status, request id and parsed
                                // error, the same type the catch below maps.
                                throw createServiceException(response);
                            }
                        }
                    }
            );
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("put_object") + "bucket [" + putObjectRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                case 409:
                    // Uses the two-argument resourceConflicted, which takes the request id from
                    // the x-sts-request-id header and does not attach the Response itself.
                    throw resourceConflicted(formatApiName("put_object") + " object [" + putObjectRequest.getKey() + "] already exists in bucket [" + putObjectRequest.getBucketName() + "]", e.response());
                default:
                    throw e;
            }
        }
    }

    /**
     * Starts a multipart upload with a PUT on the object's key carrying the multipart parameter.
     * The MultipartInitializeResponse parsed from the reply is the object from which
     * uploadMultipart, completeMultipart and getMultipartSummary read the bucket, key and upload
     * id.
     */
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
                                    // The Request is created first and its URL set later because
                                    // headers are added conditionally below.
                                    Request request = Request.builder().method(HttpMethod.PUT);

                                    // The key follows the bucket host as path, added with the same
                                    // plural segments call used for multi-segment paths such as
                                    // v2/organizations.
                                    Url.Builder urlBuilder = createVHSEndpoint(multipartInitializeRequest.getBucketName())
                                            .addEncodedPathSegments(multipartInitializeRequest.getKey());
                                    urlBuilder.addEncodedQueryParameter("multipart", null);
                                    if (multipartInitializeRequest.organizationId().isPresent()) {
                                        urlBuilder.addEncodedQueryParameter("organizationId", multipartInitializeRequest.organizationId().get());
                                    }
                                    request.url(urlBuilder.build());

                                    // content-type and content-language are sent only when
                                    // non-empty, content-length only when non-null.
                                    if (Strings.hasLength(multipartInitializeRequest.getContentType())) {
                                        request.putHeader("content-type", multipartInitializeRequest.getContentType());
                                    }
                                    if (Objects.nonNull(multipartInitializeRequest.getContentLength())) {
                                        request.putHeader("content-length", String.valueOf(multipartInitializeRequest.getContentLength()));
                                    }
                                    if (Strings.hasLength(multipartInitializeRequest.getContentLanguage())) {
                                        request.putHeader("content-language", multipartInitializeRequest.getContentLanguage());
                                    }

                                    // cache-control has no guard, so getCacheControl must return a
                                    // non-null value or building the request throws.
                                    request.putHeader("cache-control", multipartInitializeRequest.getCacheControl().toString());

                                    // Encoding and compression exclude each other: a non-identity
                                    // encoding sends content-encoding and, when positive,
                                    // transcoding-length, while identity or no encoding sends the
                                    // compress header from isCompressAtRest instead.
                                    if (multipartInitializeRequest.getContentEncoding() != null
                                            && ContentEncoding.IDENTITY != multipartInitializeRequest.getContentEncoding()) {
                                        request.putHeader("content-encoding", multipartInitializeRequest.getContentEncoding().name().toLowerCase(Locale.ENGLISH));
                                        // Numbers.isPositive excludes zero and negative values, so
                                        // a transcoding length of 0 sends no transcoding-length
                                        // header.
                                        if (Numbers.isPositive(multipartInitializeRequest.getTranscodingLength())) {
                                            String dLength = String.valueOf(multipartInitializeRequest.getTranscodingLength());
                                            request.putHeader("transcoding-length", dLength);
                                        }
                                    } else {
                                        request.putHeader("compress", String.valueOf(multipartInitializeRequest.isCompressAtRest()));
                                    }

                                    // overwrite is sent on every initialize as true or false from
                                    // replaceExisting().
                                    request.putHeader("overwrite", String.valueOf(multipartInitializeRequest.replaceExisting()));

                                    // Only the algorithm name is sent at this stage;
                                    // completeMultipart sends the key and its SHA-256 hash as
                                    // well.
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
                    new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), MultipartInitializeResponse.class)
            );
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 404:
                    throw resourceNotFound(e.response(), formatApiName("multipart_upload") + "bucket [" + multipartInitializeRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
                case 409:
                    // 409 is split by code: key_already_exists means the object is present, and
                    // any other 409 is read as an upload already in progress for the key.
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
        // Sends one part through UploadMultipartTransformer; only the bucket name from the
        // initialize response is validated here, and the reply body is not read.
        NameValidator.validateBucketName(multipartUploadRequest.getMultipartInitializeResponse().getBucketName(), true);

        try {
            executionHandler.execute(new ExecutionParams()
                    .withInput(multipartUploadRequest)
                    .withOperationName("multipart_upload")
                    .withRequestTransformer(new UploadMultipartTransformer(stratus.getVirtualHostName()))
            );
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 404:
                    // 404 with bucket_not_found names the bucket; any other 404 is read as an
                    // unknown upload id.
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

    /**
     * Finishes a multipart upload with a PUT on the key carrying completeMultipart and the upload
     * id from the initialize response.
     */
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
                            // Both the flag and the upload id are needed; the id ties this PUT to
                            // the upload started by initializeMultipart.
                            urlBuilder.addEncodedQueryParameter("completeMultipart", null);
                            urlBuilder.addEncodedQueryParameter("uploadId", multipartCompleteRequest.getMultipartInitializeResponse().getUploadId());
                            if (multipartCompleteRequest.organizationId().isPresent()) {
                                urlBuilder.addEncodedQueryParameter("organizationId", multipartCompleteRequest.organizationId().get());
                            }
                            request.url(urlBuilder.build());

                            // set headers
                            request.putHeader("overwrite", String.valueOf(multipartCompleteRequest.replaceExisting()));

                            // With customer-provided encryption, the algorithm, key and key
                            // SHA-256 headers are sent together from the same parameters object.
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

    /**
     * Fetches upload progress with a GET on the key carrying multipartSummary and the upload id,
     * parsed into MultipartSummaryResponse.
     */
    @Override
    public MultipartSummaryResponse getMultipartSummary(MultipartSummaryRequest multipartSummaryRequest) throws SdkException {
        NameValidator.validateBucketName(multipartSummaryRequest.getMultipartInitializeResponse().getBucketName(), true);

        try {
            NameValidator.validateKeyName(multipartSummaryRequest.getMultipartInitializeResponse().getKey(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("multipart_upload") + " invalid key name: " + e.getMessage());
        }

        try {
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
            // Read and parsed inside the try, so a body or JSON failure becomes SdkLocalException.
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

    /**
     * Downloads an object: the transformer builds the GET, prepareFetchedObject copies metadata
     * from response headers, and the body stream is attached to the returned StratusObject unread.
     */
    @Override
    public StratusObject getObject(GetObjectRequest getObjectRequest) throws SdkException {
        NameValidator.validateBucketName(getObjectRequest.getBucketName(), true);

        try {
            Response response = executionHandler.execute(new ExecutionParams()
                    .withInput(getObjectRequest)
                    .withOperationName("get_object")
                    .withRequestTransformer(new GetObjectRequestTransformer(stratus.getVirtualHostName()))
            );

            StratusObject.Builder stratusObjectBuilder = prepareFetchedObject(getObjectRequest.getBucketName(), getObjectRequest.getKey(), response);
            AbortableInputStream abortableInputStream;
            // A response without content gets an empty stream, so the object's content stream set
            // here is not null.
            if (response.content().isPresent()) {
                abortableInputStream = response.content().get();
            } else {
                abortableInputStream = AbortableInputStream.create(new ByteArrayInputStream(new byte[]{}));
            }
            // ContentInputStream receives the Response along with the stream; the data is read by
            // whoever consumes the returned object's content.
            stratusObjectBuilder.contentStream(new ContentInputStream(abortableInputStream, response));

            return stratusObjectBuilder.build();
        } catch (StratusServiceException e) {
            // 404 with bucket_not_found names the bucket; any other 404 names the key as missing
            // from the bucket.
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
     * Bodiless DELETE that switches a feature off; featureRequest supplies only organizationId,
     * while bucket and feature come from the arguments.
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
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), formatApiName(apiName) + "bucket [" + bucketName + "] does not exist", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

	
	/**
	 * Streams an object into a Sink instead of returning it: sink.read receives the Response and
	 * its open stream, and is not called when the response has no content.
	 */
	@Override
	public void getObject(GetObjectRequest request, Sink sink) throws SdkException {
		NameValidator.validateBucketName(request.getBucketName(), true);
		try {
			Response response = executionHandler.
					execute(new ExecutionParams().
							withInput(request).
							withOperationName("get_object").
							withRequestTransformer(new GetObjectRequestTransformer(stratus.getVirtualHostName())));
			if (response.content().isPresent()) {
				sink.read(response, response.content().get());
			}
		} catch (StratusServiceException e) {
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("get_object");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + "bucket [" + request.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), errormsg + "object [" + request.getKey() + " does not exist in bucket [" + request.getBucketName() + "]",
						e.serviceRequestId(), e.statusCode());
			}
			else {
				throw e;
			}
		} catch (IOException e) {
			// An IOException raised inside the try is reported as SdkLocalException tagged
			// get_object.
			String errorMessage = formatApiName("get_object") + "unable to read response body";
			throw SdkLocalException.create(errorMessage, e);
		}
	}

	/**
	 * Asks for a pre-signed GET URL: GetObjectRequestTransformer with the PreSignParam builds the
	 * request, and only a reply with content and status 202 is accepted, its JSON read into a map
	 * and converted by extractSignedUrl.
	 */
	@Override
	public PreSignUrlResponse preSignGetObjectRequest(GetObjectRequest getObjectRequest, PreSignParam preSignParam) throws SdkException {
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		try {
			Response response = executionHandler.execute(new ExecutionParams().withInput(getObjectRequest).withOperationName("pre_signed_url").withRequestTransformer(new GetObjectRequestTransformer(stratus.getVirtualHostName(), preSignParam)));
			// Any other outcome, a missing body or a status other than 202 such as 200, ends in
			// SdkLocalException.
			if (response.content().isPresent() && response.statusCode() == 202) {
				jsonMap = readJsonResponse(response.content().get(), "pre_signed_url");
				return extractSignedUrl(jsonMap);
			} else {
				String errorMessage = "Failed to get pre signed url from stratus - changes in json schema or status codes " + jsonMap;
				throwSdkLocalException(errorMessage);
			}
		} catch (StratusServiceException e) {
			if (e.statusCode() == 400) {
				// The 400 message prefers the service error code, falls back to the error message
				// when the code is empty, and uses Unknown cause when no error was parsed; an
				// empty code with message M yields [pre_signed_url]M.
				String errorMessage=null;
				if (e.error().isPresent() ) {
					errorMessage = e.error().get().errorCode();
					if (!Strings.hasLength(errorMessage)) {
						errorMessage = e.error().get().errorMessage();
					}
				} else {
					errorMessage = "Unknown cause";
				}
				throw badRequest(e.response(), formatApiName("pre_signed_url") + errorMessage, e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
		// No path reaches this: every branch above returns or throws, but Java requires a return
		// because the throw happens inside throwSdkLocalException.
		return null;
	}

	/**
	 * Pre-signed PUT URL, built by PutObjectRequestTransformer with the PreSignParam; acceptance
	 * of 202 only and the 400 handling match preSignGetObjectRequest.
	 */
	@Override
	public PreSignUrlResponse preSignPutObjectRequest(PutObjectRequest putObjectRequest, PreSignParam preSignParam) throws SdkException {
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		try {
			Response response = executionHandler.execute(new ExecutionParams().withInput(putObjectRequest).withOperationName("pre_signed_url").withRequestTransformer(new PutObjectRequestTransformer(stratus.getVirtualHostName(), preSignParam)));
			if (response.content().isPresent() && response.statusCode() == 202) {
				jsonMap = readJsonResponse(response.content().get(), "pre_signed_url");
				return extractSignedUrl(jsonMap);
			} else {
				String errorMessage = "Failed to get pre signed url from stratus - changes in json schema or status codes" + jsonMap;
				throwSdkLocalException(errorMessage);
			}
		} catch (StratusServiceException e) {
			if (e.statusCode() == 400) {
				String errorMessage=null;
				if (e.error().isPresent() ) {
					errorMessage = e.error().get().errorCode();
					if (!Strings.hasLength(errorMessage)) {
						errorMessage = e.error().get().errorMessage();
					}
				} else {
					errorMessage = "Unknown cause";
				}
				throw badRequest(e.response(), formatApiName("pre_signed_url") + errorMessage, e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
		return null;
	}

	/**
	 * Requests a signed policy with a PUT of the marshalled policy to v1/signed-url on the service
	 * host; unlike the URL variants it accepts only status 200.
	 */
	@Override
	public PreSignPolicyResponse preSignPolicy(PreSignPolicyRequest preSignRequest) throws SdkException {
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		byte[] policy;
		try {
			String policyJson = json.writeString(preSignRequest.getPreSignPolicy());
			policy = policyJson.getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			String errorMessage = formatApiName("put_identity_policy") + " Policy json marshalling failed";
			throw SdkLocalException.create(errorMessage, e);
		}
		try {
			Response response = executionHandler.
					execute(new ExecutionParams().
							withInput(preSignRequest).
							withOperationName("pre_signed_url").
							withRequestTransformer(new RequestTransformer<PreSignPolicyRequest>() {

								@Override
								public Request transform(PreSignPolicyRequest request) {
									Url.Builder urlBuilder = createServiceEndpoint().addEncodedPathSegments("v1/signed-url");
									if (request.organizationId().isPresent()) {
										urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
									}
									Request requestBuilder = Request.builder().
											method(HttpMethod.PUT).
											contentStreamProvider(() -> {
												return new ByteArrayInputStream(policy);
											}).
											putHeader("content-type", "application/json").
											url(urlBuilder.build());
									return requestBuilder;
								}
								@Override
								public EndpointType endpointType() {
									return EndpointType.service;
								}
							}
							));
			if (response.content().isPresent() && response.statusCode() == 200) {
				jsonMap = readJsonResponse(response.content().get(), "pre_signed_url");
				// RawPolicy is read as a JSON object, which Jackson turns into a Map; signingtime
				// and expiration pass through String.valueOf, so a missing field becomes the text
				// null. AccessQueryParam is cast to String.
				Map<String, Object> node = (Map<String, Object>) jsonMap.get("RawPolicy");
				return PreSignPolicyResponse.builder().setAccessQueryParam((String) jsonMap.get("AccessQueryParam")).setSigningTime(String.valueOf(node.get("signingtime"))).setExpiration(String.valueOf(node.get("expiration"))).build();
			} else {
				String errorMessage = "Failed to get pre signed url from stratus - changes in json schema or status codes" + jsonMap;
				throwSdkLocalException(errorMessage);
			}
		} catch (StratusServiceException e) {
			if (e.statusCode() == 400) {
				String errorMessage=null;
				if (e.error().isPresent() ) {
					errorMessage = e.error().get().errorCode();
					if (!Strings.hasLength(errorMessage)) {
						errorMessage = e.error().get().errorMessage();
					}
				} else {
					errorMessage = "Unknown cause";
				}
				throw badRequest(e.response(), formatApiName("pre_signed_url") + errorMessage, e.serviceRequestId(), e.statusCode());
			} else {
				throw e;
			}
		}
		return null;
	}

	/**
	 * Starts extraction of a zip object with a POST on its key carrying the zipExtract parameter,
	 * and parses the reply into a ZipExtractTask.
	 */
	@Override
	public ZipExtractTask getZipExtract(ZipExtractRequest zipextractRequest) throws SdkException {
		NameValidator.validateBucketName(zipextractRequest.getBucketName(), true);
		Response response = null;
		try {
			response = executionHandler.
					execute(new ExecutionParams().
							withInput(zipextractRequest)
							.withOperationName("zip_extract")
							.withRequestTransformer(new RequestTransformer<ZipExtractRequest>() {

								@Override
								public Request transform(ZipExtractRequest request) {
									Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
											.addEncodedPathSegments(request.getKey())
											.addEncodedQueryParameter("zipExtract", null);
									if (request.organizationId().isPresent()) {
										urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
									}

									// destPath is added only for a non-null, non-empty
									// destination.
									if (request.getDestinationPath() != null && !request.getDestinationPath().isEmpty()) {
										urlBuilder.addEncodedQueryParameter("destPath", request.getDestinationPath());
									}
									String compressType = null;
									// compress is sent on every call as true or false;
									// compress-type is added only when compress is true and a
									// CompressionType is present, using its getValue() text.
									Request requestBuilder = Request.builder()
											.method(HttpMethod.POST)
											.putHeader("compress", String.valueOf(request.getCompress()))
											.url(urlBuilder.build());

									boolean compress = request.getCompress();
									if (compress) {
										Optional<CompressionType> compressionTypeOpt = request.getCompressType();
										if (compressionTypeOpt.isPresent()) {
											CompressionType compressionType = compressionTypeOpt.get();
											compressType = compressionType.getValue();
											requestBuilder.putHeader("compress-type", compressType);
										}
									}
									return requestBuilder;

								}

								@Override
								public EndpointType endpointType() {
									return EndpointType.vhs;
								}

							}));
			byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
			return json.readString( new String(responseContent, StandardCharsets.UTF_8), ZipExtractTask.class);

		} catch (StratusServiceException e) {
			// 404 with bucket_not_found names the bucket; any other 404 names the key as missing.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("get_object");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + "bucket [" + zipextractRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				throw resourceNotFound(e.response(), errormsg + "object [" + zipextractRequest.getKey() + " does not exist in bucket [" +zipextractRequest. getBucketName() + "]",
						e.serviceRequestId(), e.statusCode());
			}
			else {
				throw e;
			}

		} catch (JsonException e) {
			String errorMessage = formatApiName("zip_extract") + " unable to unmarshall zip extract task json";
			throw SdkLocalException.create(errorMessage, e);

		} catch (IOException e) {
			String errorMessage = formatApiName("zip_extract") + " unable to read data from response body";
			throw SdkLocalException.create(errorMessage, e);
		}
	}

	/**
	 * Polls a zip extraction with a GET on the key carrying taskId and zipExtract; the reply is
	 * parsed by a JsonResponseHandler into ZipExtractStatus.
	 */
	@Override
	public Optional<ZipExtractStatus> getZipExtractStatus(ZipExtractStatusRequest zipExtractStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(zipExtractStatusRequest.getBucketName(), true);
		ZipExtractStatus zipExtractStatus;
		try {
			zipExtractStatus = executionHandler.execute(new ExecutionParams().withInput(zipExtractStatusRequest).
					withOperationName("zip_extract_status").
					withRequestTransformer(new RequestTransformer<ZipExtractStatusRequest>() {
						@Override
						public Request transform(ZipExtractStatusRequest request) {
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedPathSegments(request.getKey())
									.addEncodedQueryParameter("taskId", request.getTaskId())
									.addEncodedQueryParameter("zipExtract", null);
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<ZipExtractStatus>(configuration.option(SdkOption.JSON_PROCESSOR), ZipExtractStatus.class));
		} catch (StratusServiceException e) {
			// A 404 without bucket_not_found yields Optional.empty(), so an unmatched task is not
			// an error; other statuses are rethrown.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("zip_extract_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + zipExtractStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		return Optional.of(zipExtractStatus);
	}

	/**
	 * Polls a bulk delete with a GET on the bucket host carrying only taskId, with no key in the
	 * path.
	 */
	@Override
	public Optional<DeleteObjectsStatus> getDeleteObjectsStatus(DeleteObjectsStatusRequest deleteObjectsStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(deleteObjectsStatusRequest.getBucketName(), true);
		DeleteObjectsStatus deleteObjectsStatus;
		try {
			deleteObjectsStatus = executionHandler.execute(new ExecutionParams().withInput(deleteObjectsStatusRequest).
					withOperationName("delete_objects_status").
					withRequestTransformer(new RequestTransformer<DeleteObjectsStatusRequest>() {
						@Override
						public Request transform(DeleteObjectsStatusRequest request) {
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedQueryParameter("taskId", request.getTaskId());
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<DeleteObjectsStatus>(configuration.option(SdkOption.JSON_PROCESSOR), DeleteObjectsStatus.class));
		} catch (StratusServiceException e) {
			// A 404 that is not about the bucket gives Optional.empty().
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("delete_objects_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + deleteObjectsStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		return Optional.of(deleteObjectsStatus);
	}

	/**
	 * Same URL shape as getDeleteObjectsStatus, parsed into DeleteObjectStatus for a single-object
	 * delete task.
	 */
	@Override
	public Optional<DeleteObjectStatus> getDeleteObjectStatus(DeleteObjectStatusRequest deleteObjectStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(deleteObjectStatusRequest.getBucketName(), true);
		DeleteObjectStatus deleteObjectStatus;
		try {
			deleteObjectStatus = executionHandler.execute(new ExecutionParams().withInput(deleteObjectStatusRequest).
					withOperationName("delete_object_status").
					withRequestTransformer(new RequestTransformer<DeleteObjectStatusRequest>() {
						@Override
						public Request transform(DeleteObjectStatusRequest request) {
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedQueryParameter("taskId", request.getTaskId());
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<DeleteObjectStatus>(configuration.option(SdkOption.JSON_PROCESSOR), DeleteObjectStatus.class));
		} catch (StratusServiceException e) {
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("delete_object_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + deleteObjectStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		return Optional.of(deleteObjectStatus);                    
	}

	/**
	 * Polls a copy with a GET on the source key carrying the copy flag and the task id, which is
	 * read through getTask() rather than passed directly.
	 */
	@Override
	public Optional<CopyObjectStatus> getCopyObjectStatus(CopyObjectStatusRequest copyObjectStatusRequest)
			throws SdkException {
		NameValidator.validateBucketName(copyObjectStatusRequest.getBucketName(), true);
		CopyObjectStatus copyObjectStatus;
		try {
			copyObjectStatus = executionHandler.execute(new ExecutionParams().withInput(copyObjectStatusRequest).
					withOperationName("copy_object_status").
					withRequestTransformer(new RequestTransformer<CopyObjectStatusRequest>() {
						@Override
						public Request transform(CopyObjectStatusRequest request) {
							Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
									.addEncodedPathSegments(request.getKey())
									.addEncodedQueryParameter("taskId", request.getTask().getTaskId())
									.addEncodedQueryParameter("copy", null);
							if (request.organizationId().isPresent()) {
								urlBuilder.addEncodedQueryParameter("organizationId", request.organizationId().get());
							}
							return Request.builder().method(HttpMethod.GET).url(urlBuilder.build());
						}

						@Override
						public EndpointType endpointType() {
							return EndpointType.vhs;
						}
					}), new JsonResponseHandler<CopyObjectStatus>(configuration.option(SdkOption.JSON_PROCESSOR), CopyObjectStatus.class));
		} catch (StratusServiceException e) {
			// A 404 without bucket_not_found yields Optional.empty(); other statuses are rethrown.
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("copy_object_status");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + " bucket [" + copyObjectStatusRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				} else {
					return Optional.empty();
				}
			} else {
				throw e;
			}
		}
		return Optional.of(copyObjectStatus);  
	}

	/**
	 * HEAD on an object built by HeadObjectRequestTransformer; metadata comes only from response
	 * headers, and a 404 not about the bucket gives Optional.empty().
	 */
	@Override
	public Optional<StratusObject> headObject(HeadObjectRequest headObjectRequest) throws SdkException {
		NameValidator.validateBucketName(headObjectRequest.getBucketName(), true);
		try {
			Response response = executionHandler.execute(new ExecutionParams().withInput(headObjectRequest).withOperationName("head_object").withRequestTransformer(new HeadObjectRequestTransformer(stratus.getVirtualHostName())));
			StratusObject.Builder objectBuilder = prepareFetchedObject(headObjectRequest.getBucketName(), headObjectRequest.getKey(), response);
			return Optional.of(objectBuilder.build());
		} catch (StratusServiceException e) {
			if (e.statusCode() == 404) {
				String errormsg = formatApiName("head_object");
				if (e.error().isPresent() && ApiError.bucket_not_found == (ApiError.forName(e.error().get().errorCode()))) {
					throw resourceNotFound(e.response(), errormsg + "bucket [" + headObjectRequest.getBucketName() + "] does not exist", e.serviceRequestId(), e.statusCode());
				}
				return Optional.empty();
			}
			throw e;
		}
	}
	


    /**
     * Builds object metadata from response headers for getObject and headObject; absent headers
     * leave null fields except content-type, which defaults to application/octet-stream, and
     * cache-control, which defaults to no-store.
     */
    private StratusObject.Builder prepareFetchedObject(String bucketName, String key, Response response) {

        StratusObject.Builder objectBuilder = StratusObject.builder();
        // HttpHeaders parses the content-length text into a Long, used as the object size.
        Long contentLength = HttpHeaders.getContentLength(response.firstMatchingHeader("content-length").orElse(null));
        // contentRange is taken from the response header named range, and userMetadata from
        // x-user-meta as one raw string.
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

    /**
     * Deletes an object or one of its versions with a DELETE on its key; a non-empty reply is
     * parsed into DeleteObjectTaskResponse.
     */
    @Override
    public DeleteObjectTaskResponse deleteObject(DeleteObjectRequest request) throws SdkException {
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
                                    // versionId is added only when non-empty and ttl only when
                                    // set; resetExpiry, deleteAllVersions and purge are sent only
                                    // as true, never as false.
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
                                    // zaid is added only when no organizationId is present, so an
                                    // organization id wins when both are set.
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
            // A missing body and a zero-length body both return a response holding a null task, so
            // the caller gets a non-null result either way.
            if (!response.content().isPresent()) {
                return new DeleteObjectTaskResponse(null);
            }
            byte[] responseContent = IOUtils.toByteArray(response.content().get());
            if(responseContent.length == 0) {
                return new DeleteObjectTaskResponse(null);
            }
            return json.readString(new String(responseContent, StandardCharsets.UTF_8), DeleteObjectTaskResponse.class);
        } catch (StratusServiceException e) {
            // 404 with bucket_not_found names the bucket; any other 404 names the key.
            if (e.statusCode() == 404) {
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

    /**
     * Restores an object with a PATCH on its key carrying the restore parameter; versionId and ttl
     * are added only when hasVersionId and hasTtl report them.
     */
    @Override
    public void restoreObject(RestoreObjectRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            executionHandler.execute(new ExecutionParams()
                            .withInput(request)
                            .withOperationName("restore_object").withRequestTransformer(new RequestTransformer<RestoreObjectRequest>() {
                                @Override
                                public Request transform(RestoreObjectRequest request) {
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

    /**
     * Restores many keys at once with a PATCH on the bucket host, the keys marshalled into the
     * body; restore is given an empty-string value here, where restoreObject passes null.
     */
    @Override
    public RestoreMultipleObjectsResponse restoreMultipleObjects(RestoreMultipleObjectsRequest request) {
        NameValidator.validateBucketName(request.getBucketName(), true);
        final byte[] restoreObjects;
        try {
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
            // 404 and 400 are mapped by status alone; the 404 message appends the service message
            // to bucket not found.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), "bucket not found " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            if (e.statusCode() == 400) {
                throw badRequest(e.response(), "Invalid payload", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("restore_multiple_objects") + " unable to read data from response body", e);
        }
    }

    /**
     * Lists trashed objects through ListTrashedObjectsRequestTransformer and parses the reply into
     * the same ObjectListing type listObjects returns; no bucket name is validated locally.
     */
    @Override
    public ObjectListing listTrashedObjects(ListTrashedObjectsRequest request) throws SdkException {
        try {
            return executionHandler.execute(
                    new ExecutionParams()
                            .withInput(request)
                            .withOperationName("get_trashed_objects")
                            .withRequestTransformer(new ListTrashedObjectsRequestTransformer(stratus.getVirtualHostName())),
                    new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), ObjectListing.class)
            );
        } catch (StratusServiceException e) {
            // Every 404 is reported with the service message appended.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), formatApiName("get_trashed_objects") + "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    @Override
    public ObjectListing listNextBatchOfTrashedObjects(ListNextBatchOfTrashedObjectsRequest nextBatchRequest) throws SdkException {
        // When the previous page was the last, no request is made: a copy with truncated false and
        // the same contents comes back, so a paging loop must stop on isTruncated() rather than on
        // an empty page.
        ObjectListing previousListing = nextBatchRequest.getPreviousListing();
        if (!previousListing.isTruncated()) {
            return new ObjectListing(previousListing.getBucketName(), previousListing.getPrefix(), previousListing.getKeyCount(), previousListing.getMaxKeys(), false,
                    previousListing.getContinuationToken(), previousListing.getNextContinuationToken(), previousListing.getContents());
        }
        return listTrashedObjects(nextBatchRequest.toListObjectsRequest());
    }

    /**
     * Renames by PATCH on the current key with renameTo set to the new key; only the new key is
     * validated.
     */
    @Override
    public void renameObject(RenameObjectRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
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
                            // The overwrite header is sent only when isOverwrite() is true; a 409
                            // below is reported as the new key already existing.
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
            // 404 carries the service message; 409 names the new key and bucket.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
            if (e.statusCode() == 409) {
                throw resourceConflicted(e.response(), "rename unsuccessful because new key [" + request.getNewKey() + "] already exists in bucket [" + request.getBucketName() + "]", e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }


    /**
     * Copies within a bucket by PUT on the source key carrying copy and copyTo, and parses the
     * reply into CopyObjectTaskResponse.
     */
    @Override
    public CopyObjectTaskResponse copyObject(CopyObjectRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        Response response;
        try {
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
                            // overwrite is sent on every copy; the source and destination
                            // customer-key headers are separate groups, so either side can use its
                            // own customer key independently.
                            httpRequest.putHeader("overwrite", String.valueOf(request.isReplaceExisting()));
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
            // 404 carries the service message; 409 names the target key.
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), "one of the resources not found: " + e.getMessage(), e.serviceRequestId(), e.statusCode());
            }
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

    /**
     * Copies across buckets on the client: the object is downloaded with getObject and its stream
     * handed straight to putObject under the target bucket and new key, so the data passes through
     * this process.
     */
    @Override
    public void copyObjectAcrossBuckets(CopyObjectAcrossBuckets request) throws SdkException {
        try {
            NameValidator.validateKeyName(request.getCopyTo(), true);
        } catch (IllegalArgumentException e) {
            throw new IllegalObjectNameException(formatApiName("copy_objects_across_buckets") + " invalid key name: " + e.getMessage());
        }
        // organizationId and the override configuration are copied into both the get and the put,
        // so both calls run with the same settings.
        GetObjectRequest.Builder getObjectRequestBuilder = GetObjectRequest.builder()
                .bucketName(request.getBucketName())
                .key(request.getKey());
        if (request.organizationId().isPresent()) {
            getObjectRequestBuilder.organizationId(request.organizationId().get());
        }
        if (request.overrideConfiguration().isPresent()) {
            getObjectRequestBuilder.overrideConfiguration(request.overrideConfiguration().get());
        }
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
        // Only the stream, content type, content language and cache control are carried over;
        // other metadata, such as user metadata or content encoding, is not copied.
        if (object.getContentStream() != null) {
            putObjectRequestBuilder.contentByteStream(object.getContentStream(), false);
        }
        if (object.getContentType() != null) {
            putObjectRequestBuilder.contentType(object.getContentType());
        }
        // Content language is passed as the String.valueOf text of whatever getContentLanguage
        // returns.
        if (object.getContentLanguage() != null) {
            putObjectRequestBuilder.contentLanguage(String.valueOf(object.getContentLanguage()));
        }
        if (object.getCacheControl() != null) {
            putObjectRequestBuilder.cacheControl(object.getCacheControl());
        }
        // Errors from either step surface under their own names, get_object or put_object.
        putObject(putObjectRequestBuilder.build());
    }



    /**
     * Updates the user metadata of an existing object.
     */
    @Override
    public void updateObjectUserMetadata(final UpdateUserMetadataRequest request) throws SdkException {
        // PATCH on the key with the metadata parameter; versionId selects a specific version when
        // it is non-empty.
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
                            // Entries are joined as key=value with semicolons in the map's
                            // iteration order: a map yielding a=1 then b=2 gives a=1;b=2, and an
                            // empty map gives an empty header.
                            String userMeta = request.getUserMetadata().entrySet().stream()
                                    .map(e -> e.getKey() + "=" + e.getValue())
                                    .collect(Collectors.joining(";"));
                            return Request.builder().method(HttpMethod.PATCH).url(urlBuilder.build()).putHeader("x-user-meta", userMeta);
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            // Every 404 carries the service message.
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
        // Same URL as updateObjectUserMetadata, but no x-user-meta header is sent.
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
                            return Request.builder().method(HttpMethod.PATCH).url(urlBuilder.build());
                        }

                        @Override
                        public EndpointType endpointType() {
                            return EndpointType.vhs;
                        }
                    }));
        } catch (StratusServiceException e) {
            // 400 becomes BadRequestException; a 404 with bucket_not_found or key_not_found gets a
            // specific message, and any other 404 falls through to default and is rethrown.
            switch (e.statusCode()) {
                case 400:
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
        // PATCH on the key with the cacheControl parameter; the new value travels in the
        // cache-control header.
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
                        // getCacheControl().toString() is called unguarded, so a null value throws
                        // while building the request.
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
        // The delimiter check throws StratusSdkException before any request is sent; listObjectsV2
        // has no such check.
        NameValidator.validateBucketName(request.getBucketName(), true);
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
        // Same request as listObjects without the delimiter check; the reply is parsed into
        // ObjectListingV2, which also carries the delimiter and common prefixes.
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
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
        // A finished listing is returned as a copy with truncated false and the same contents,
        // with no request made.
        if (!previousListing.isTruncated()) {
            return new ObjectListing(previousListing.getBucketName(), previousListing.getPrefix(), previousListing.getKeyCount(),
                    previousListing.getMaxKeys(), false, previousListing.getContinuationToken(), previousListing.getNextContinuationToken(), previousListing.getContents());
        }

        // Otherwise the next request is derived from the previous listing and given this request's
        // override configuration and organizationId.
        final ListObjectsRequest.Builder listObjectsRequest = nextBatchRequest.toListObjectsRequest();
        if (nextBatchRequest.overrideConfiguration().isPresent()) {
            listObjectsRequest.overrideConfiguration(nextBatchRequest.overrideConfiguration().get());
        }
        if (nextBatchRequest.organizationId().isPresent()) {
            listObjectsRequest.organizationId(nextBatchRequest.organizationId().get());
        }
        return listObjects(listObjectsRequest.build());
    }

    /**
     * gets ObjectListingV2 for the next batch of objects
     */
    @Override
    public ObjectListingV2 listNextBatchOfObjectsV2(final ListNextBatchOfObjectsRequestV2 nextBatchRequest) throws SdkException {
        final ObjectListingV2 previousListing = nextBatchRequest.getPreviousListing();
        // Same as listNextBatchOfObjects for ObjectListingV2; the copy also keeps the delimiter
        // and common prefixes.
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
        // A finished bucket listing is returned as a copy; otherwise listBucketsInBatches runs
        // with the request derived from the previous listing, held in the local named
        // listObjectsRequest.
        if (!previousListing.isTruncated()) {
            return new BucketListing(previousListing.getBucketCount(), previousListing.getMaxBuckets(),
                    false, previousListing.getNextContinuationToken(), previousListing.getBuckets());
        }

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
        // Zips several objects of one bucket with a POST carrying the zip parameter and the object
        // list as JSON, and returns the archive from memory.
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
                            // zip is given an empty-string value, as restoreMultipleObjects does
                            // for restore.
                            Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName()).addEncodedQueryParameter("zip", "");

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

                            // The password travels in the x-zip-password header only when set.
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
            // The entire archive is read into a byte array before being wrapped in a
            // ByteArrayInputStream, so memory use grows with archive size.
            final byte[] zipObjectsResponse = IOUtils.toByteArray(response.content().orElse(null));
            // A Continuation-Token response header marks the result truncated and keeps the token;
            // the original object list is stored as the payload.
            final Optional<String> continuation_token = response.firstMatchingHeader("Continuation-Token");
            ZipObjectsResponse.Builder builder = ZipObjectsResponse.builder().zip(new ByteArrayInputStream(zipObjectsResponse)).payload(request.getObjects())
                    .bucketName(request.getBucketName());
            if (continuation_token.isPresent()) {
                builder.continuationToken(continuation_token.get());
                builder.isTruncated(true);
            }
            // isPasswordRequired only reflects whether this call sent a password.
            if (request.getZipPassword() != null) {
               builder.isPasswordRequired(true);
            }
            return builder.build();
        } catch (StratusServiceException e) {
            switch (e.statusCode()) {
                case 400:
                    throw this.badRequest(e.response(), this.formatApiName("zip_multiple_objects") + "One or more parameters are invalid", e.serviceRequestId(), e.statusCode());
                case 404:
                    // The message is built from the error code in the service's error body, or
                    // from the service message when no error body was parsed.
                    throw this.resourceNotFound(e.response(),
                            this.formatApiName("zip_multiple_objects") + "one of the resources not found: " + (e.error().isPresent() ? e.error().get().errorCode() : e.getMessage()), e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        }
    }

    @Override
    public ZipObjectsResponse zipNextBatchOfObjects(final ZipNextBatchOfObjectsRequest zipNextBatch) throws SdkException, IOException {
        final ZipObjectsResponse response = zipNextBatch.getPreviousZip();
        // Unlike the listing pagers, a finished zip sequence is an error: a non-truncated previous
        // response throws instead of being returned again.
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
        // Lists versions of one key with a GET carrying the versions parameter.
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            return executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("list_versions")
                            .withRequestTransformer(new RequestTransformer<ListVersionsRequest>() {
                                @Override
                                public Request transform(ListVersionsRequest request) {
                                    Url.Builder urlBuilder = createVHSEndpoint(request.getBucketName())
                                            .addEncodedPathSegments(request.getKey())
                                            .addEncodedQueryParameter("versions", null);

                                    // maxVersions is sent only when positive and the token only
                                    // when non-empty; includeDeleteMarkers is sent on every call
                                    // as true or false.
                                    if (request.getMaxVersions() > 0) {
                                        urlBuilder.addEncodedQueryParameter("maxVersions", String.valueOf(request.getMaxVersions()));
                                    }
                                    if (Strings.notEmpty(request.getContinuationToken())) {
                                        urlBuilder.addEncodedQueryParameter("continuationToken", request.getContinuationToken());
                                    }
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
        // Returns a copy with truncated false when the previous page was the last; otherwise the
        // next request comes from toListVersionsRequest.
        if (!previousListing.isTruncated()) {
            return new VersionListing(previousListing.getBucketName(), previousListing.getKey(),
                    previousListing.getVersionsCount(), previousListing.getMaxVersions(), false, previousListing.getContinuationToken(),
                    previousListing.getNextContinuationToken(), previousListing.getVersions());
        }
        return listVersions(nextRequest.toListVersionsRequest());
    }

    /**
     * Deletes a list of objects.
     */
    @Override
    public DeleteObjectsTask deleteObjects(final DeleteObjectsRequest request) throws SdkException {
        Response response = null;
        try {
            // Bulk delete: DeleteObjectsRequestTransformer receives the json field to marshal the
            // keys itself, and the reply is parsed into DeleteObjectsTask.
            response = executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("delete_objects")
                            .withRequestTransformer(new DeleteObjectsRequestTransformer(stratus.getVirtualHostName(), json)));
            final byte[] responseContent = IOUtils.toByteArray(response.content().orElse(null));
            return json.readString(new String(responseContent, StandardCharsets.UTF_8), DeleteObjectsTask.class);
        } catch (StratusServiceException e) {
            // 400 means invalid parameters; a 404 appends the service error code, or the service
            // message when no error was parsed.
            switch (e.statusCode()) {
                case 400:
                    throw this.badRequest(e.response(), this.formatApiName("delete_objects") + " invalid parameters.", e.serviceRequestId(), e.statusCode());
                case 404:
                    throw this.resourceNotFound(e.response(),
                            this.formatApiName("delete_objects") + "one of the resources not found: " + (e.error().isPresent() ? e.error().get().errorCode() : e.getMessage()), e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
        } catch (JsonException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Stores the inactive-retention setting with a PUT of the marshalled info on the
     * inactiveRetention parameter; every 404 is reported as a missing bucket.
     */
    @Override
    public void putBucketInactiveRetention(final PutBucketInactiveRetentionRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        final byte[] bucketInactiveRetentionInfo;
        try {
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
            if (e.statusCode() == 404) {
                throw resourceNotFound(e.response(), String.format("%s bucket [%s] does not exist", formatApiName("put_bucket_inactive_retention"), request.getBucketName()),
                        e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Reads the inactive-retention setting with a GET on the inactiveRetention parameter.
     */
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

            // orElseThrow makes an absent body a local error instead of passing null on.
            byte[] bucketInactiveRetentionInfo = IOUtils.toByteArray(response.content().orElseThrow(() -> {
                return SdkLocalException.builder().message("Response content cannot be empty").build();
            }));
            return Optional.of(json.readString(new String(bucketInactiveRetentionInfo, StandardCharsets.UTF_8), BucketInactiveRetentionInfo.class));
        } catch (final StratusServiceException e) {
            if (e.statusCode() == 404) {
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    throw resourceNotFound(e.response(), String.format("%s bucket [%s] does not exist", formatApiName("get_bucket_inactive_retention"), request.getBucketName()),
                            e.serviceRequestId(), e.statusCode());
                }
                // A 404 without bucket_not_found is logged as a warning and returned as
                // Optional.empty().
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

    /**
     * Deletes the setting; every 404 throws, the message choosing between a missing bucket and a
     * missing configuration.
     */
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
                throw resourceNotFound(e.response(), String.format("%s inactive retention configuration does not exist for bucket [%s]", formatApiName("delete_bucket_inactive_retention"), request.getBucketName()),
                        e.serviceRequestId(), e.statusCode());
            }
            throw e;
        }
    }

    /**
     * Reads object metadata with a GET on the key carrying meta, parsed into
     * GetObjectMetadataResponse; a 404 not about the bucket gives Optional.empty().
     */
    @Override
    public Optional<GetObjectMetadataResponse> getObjectMetadata(final GetObjectMetadataRequest request) throws SdkException {
        NameValidator.validateBucketName(request.getBucketName(), true);
        try {
            final GetObjectMetadataResponse getObjectMetadataResponse = this.executionHandler.execute(new ExecutionParams().withInput(request).withOperationName("get_object_meta").
                    withRequestTransformer(new RequestTransformer<GetObjectMetadataRequest>(){

                        @Override
                        public Request transform(final GetObjectMetadataRequest request) {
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
                    }), new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), GetObjectMetadataResponse.class));
            return Optional.of(getObjectMetadataResponse);
        } catch (final StratusServiceException e) {
            if (e.statusCode() == 404) {
                if(e.error().isPresent() && ApiError.bucket_not_found == ApiError.forName(e.error().get().errorCode())) {
                    throw resourceNotFound(e.response(), String.format("%s bucket [%s] does not exist", formatApiName("get_object_meta"), request.getBucketName()),
                            e.serviceRequestId(), e.statusCode());
                }
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * Starts an import with a POST of the marshalled payload to v1/import on the service host and
     * parses the reply into an ImportTask.
     */
    @Override
    public Optional<ImportTask> initiateImport(final InitiateImportRequest request) throws SdkException {
        final byte[] requestJson;
        try {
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
                    // The bucket in this message is the import destination, read again from the
                    // request's payload; any other 404 yields Optional.empty().
                    throw resourceNotFound(e.response(), formatApiName("initiate_import") +" bucket [" +
                            request.getImportPayload().getImportDestination().getZosBucket() + "] does not exist in target organization",
                            e.serviceRequestId(), e.statusCode());
                }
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

    /**
     * Polls an import with a GET on v1/import carrying taskId and bucket; a 404 without
     * bucket_not_found gives Optional.empty().
     */
    @Override
    public Optional<ImportStatus> getImportStatus(final ImportStatusRequest request) throws SdkException {
        try {
            final ImportStatus importStatus = executionHandler.execute(new ExecutionParams()
                            .withInput(request)
                            .withOperationName("import_status")
                            .withRequestTransformer(new RequestTransformer<ImportStatusRequest>() {

                                @Override
                                public Request transform(ImportStatusRequest importStatusRequest) {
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
                return Optional.empty();
            }
            throw e;
        }
    }

    @Override
    public synchronized void close() {
        // Synchronized and guarded by closed, so concurrent or repeated calls close the HTTP
        // client at most once.
        if (!closed) {
            closed = true;
            httpClient.close();
        }
    }

    /**
     * Puts the bucket name in the host: bucket photos with virtual host name H gives host photos.H
     * over https, with no path; callers add keys as path and sub-resources as query parameters.
     */
    private Url.Builder createVHSEndpoint(String bucketName) {
        return Url.builder()
                .scheme("https")
                .host(bucketName + "." + stratus.getVirtualHostName());
    }

    /**
     * Service host over https with no path; callers append versioned paths such as v1/policies.
     */
    private Url.Builder createServiceEndpoint() {
        return Url.builder()
                .scheme("https")
                .host(stratus.getHostName());
    }

    /**
     * Builds the exception for an unsuccessful response: status, request id from x-sts-request-id,
     * retry-after seconds, and, when the body parses as the error structure, its code and message.
     */
    private StratusServiceException createServiceException(final Response response) {
        final int statusCode = response.statusCode();
        final String requestId = response.firstMatchingHeader("x-sts-request-id").orElse(null);
        // Reads the whole body, consuming the stream; the bytes serve both for parsing and for the
        // raw copy kept in the error.
        final byte[] responseBody = responseBodyBytes(response.content());

        final StratusServiceException.Builder exceptionBuilder = StratusServiceException.builder()
                .response(response)
                .statusCode(statusCode)
                .serviceRequestId(requestId)
                .retryAfterSeconds(getRetryAfterSeconds(response));

        try {
            // An empty body leaves message and error unset, so callers' error().isPresent() checks
            // fail and status-only handling applies.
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
            // Any failure while parsing, not only a JSON error, leaves error unset and puts the
            // raw body text in the message instead.
            exceptionBuilder.message(responseBody.length > 0 ? new String(responseBody, StandardCharsets.UTF_8) : null);
        }
        return exceptionBuilder.build();
    }

    /**
     * Returns the empty array when there is no body; a read failure is logged as an error and
     * thrown as SdkLocalException, with logExceptionAsError handing the exception back for the
     * throw.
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
     * retry-after is parsed as a base-10 int: 30 gives 30 and -5 gives -5, while non-integer text
     * gives null, since NumberFormatException is an IllegalArgumentException; a missing header
     * also gives null.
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
     * Wraps a name in brackets; callers append text directly, as in [delete_group]Group does not
     * exist, with no space between.
     */
    private String formatApiName(final String apiName) {
        return "[" + apiName + "]";
    }

    /**
     * Two-argument form: request id and status come from the response, and the Response itself is
     * not attached, unlike the four-argument form.
     */
    private ResourceNotFoundException resourceNotFound(final String message, final Response response) {
        return ResourceNotFoundException.builder()
                .message(message)
                .serviceRequestId(response.firstMatchingHeader("x-sts-request-id").orElse(null))
                .statusCode(response.statusCode())
                .build();
    }

    /**
     * Copies the caller's response, message, request id and status into the exception unchanged.
     */
    private ResourceNotFoundException resourceNotFound(Response response, String errorMessage, String stsRequestId, int statusCode) {
        return ResourceNotFoundException.builder()
                .response(response)
                .message(errorMessage)
                .serviceRequestId(stsRequestId)
                .statusCode(statusCode)
                .build();
    }

    /**
     * Conflict counterpart of the four-argument resourceNotFound.
     */
    private ResourceConflictException resourceConflicted(Response response, String errorMessage, String stsRequestId, int statusCode) {
        return ResourceConflictException.builder()
                .response(response)
                .message(errorMessage)
                .serviceRequestId(stsRequestId)
                .statusCode(statusCode)
                .build();
    }

    /**
     * Request id read from the x-sts-request-id header; the Response is not attached.
     */
    private ResourceConflictException resourceConflicted(final String message, final Response response) {
        return ResourceConflictException.builder()
                .message(message)
                .serviceRequestId(response.firstMatchingHeader("x-sts-request-id").orElse(null))
                .statusCode(response.statusCode())
                .build();
    }

    /**
     * Used for the 400 mappings throughout this class.
     */
    private BadRequestException badRequest(Response response, String errorMessage, String stsRequestId, int statusCode) {
        return BadRequestException.builder()
                .response(response)
                .message(errorMessage)
                .serviceRequestId(stsRequestId)
                .statusCode(statusCode)
                .build();
    }

    /**
     * Used by the organization admin and owner updates for their 403 codes.
     */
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
        try {
            // A new ObjectMapper is created per call; JSON objects become Maps and strings become
            // Strings, which the casts in extractSignedUrl and preSignPolicy rely on.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(responseBody, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            throwSdkLocalException(apiName, "unable to read response body", e);
            // Not reached: the helper above always throws, but Java needs a return after it.
            return Collections.emptyMap();
        }
    }

    /**
     * Extracts a PreSignUrlResponse from a JSON map.
     */
    private PreSignUrlResponse extractSignedUrl(Map<String, Object> jsonMap) {
        PreSignUrlResponse.Builder urlResponseBuilder = PreSignUrlResponse.builder();

        // Each field is set only when its key exists; a value that is not a JSON string fails the
        // String cast with ClassCastException.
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
        // Always throws; callers still need a return statement after calling it.
        throw SdkLocalException.create(message);
    }

    /**
     * Throws SdkLocalException with a cause and an API-specific message.
     */
    private void throwSdkLocalException(String apiName, String message, Throwable cause) {
        // Prefixes the message with the bracketed name, so a readJsonResponse failure reads
        // [pre_signed_url]unable to read response body.
        throw SdkLocalException.create(formatApiName(apiName) + message, cause);
    }
}
