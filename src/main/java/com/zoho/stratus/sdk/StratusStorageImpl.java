package com.zoho.stratus.sdk;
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
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.json.Type;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionHandlerImpl;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.model.AddOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.CloseOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.CreateOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.InviteUsersToOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.ListInternalOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.ListOrganizationsRequest;
import com.zoho.stratus.sdk.rest.model.Organization;
import com.zoho.stratus.sdk.rest.model.SetDefaultOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.UpdateOrganizationAdminRequest;
import com.zoho.stratus.sdk.rest.model.UpdateOrganizationOwnerRequest;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Client for the organization endpoints of the Stratus service. Each call is handed to the
 * execution handler as an operation name, a request transformer that builds the HTTP request, and,
 * where needed, a response handler. Service errors come back as StratusServiceException, and some
 * methods map selected error codes to more specific exceptions.
 */
public class StratusStorageImpl implements StratusStorage{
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
     * Path prefixes that contain a slash are added with addEncodedPathSegments, the plural form.
     * Single names use the singular form.
     */
    private static final String PRE_SIGN_POLICIES_API_PATH = "v1/signed-url";

    private static final String LIST_BUCKETS_IN_BATCHES_PATH = "v2/buckets";

    private static final String USERS = "users";
    private static final String GROUPS = "groups";

    private static final String USER_META = "x-user-meta";

    // Import
    private static final String IMPORT_PATH = "v1/import";
    /**
     * Keys for the encoded and access URLs used by the import calls.
     */
    private static final String ENCODED_URL_KEY = "encodedUrl";
    private static final String ACCESS_URL_KEY = "accessUrl";

    private final Service stratus;
    private final Json json;
    private final HttpClient httpClient;
    private final ExecutionHandler executionHandler;
    private final Configuration configuration;
    /**
     * Nothing in the methods shown here reads or sets this flag.
     */
    private boolean closed;

    /**
     * The execution handler is built from the same configuration that is passed in and kept, so
     * both always see the same options. The service's toString output is logged once for each
     * instance.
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

    @Override
    public Organization createOrganization(CreateOrganizationRequest request) throws SdkException {
        // The whole result goes through JsonResponseHandler, so the body is parsed into an
        // Organization using the JSON processor named in the configuration, not the json field.
        return executionHandler.execute(new ExecutionParams()
                        .withInput(request)
                        .withOperationName("create_organization")
                        .withRequestTransformer(new RequestTransformer<CreateOrganizationRequest>() {
                            @Override
                            public Request transform(CreateOrganizationRequest request) {
                                // The organization name is one path segment after the prefix. The
                                // internal flag always goes into the query as text, for example
                                // internal=true.
                                Url url = createServiceEndpoint()
                                        .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                        .addEncodedPathSegment(request.getOrganizationName())
                                        .addEncodedQueryParameter("internal", String.valueOf(request.getInternal()))
                                        .build();
                                return Request.builder()
                                        .method(HttpMethod.PUT)
                                        .url(url);
                            }

                            @Override
                            public EndpointType endpointType() {
                                return EndpointType.service;
                            }
                           }),
                new JsonResponseHandler<>(configuration.option(SdkOption.JSON_PROCESSOR), Organization.class));
    }

    @Override
    public List<Organization> listOrganizations(ListOrganizationsRequest request) throws SdkException {
        // No response handler is passed here, so the raw Response comes back and its body is
        // parsed below.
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
            // The whole body is read into memory and decoded as UTF-8 before it is parsed.
            byte[] returnedList = (IOUtils.toByteArray(response.content().get()));
            // The anonymous subclass keeps the generic argument List<Organization> at runtime. A
            // plain class literal would lose it to erasure.
            Type targetClassType = new Type<List<Organization>>(){};
            List<Organization> returnedOrgsList = json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), targetClassType);
            return returnedOrgsList;
        } catch (JsonException e) {
            // A parse failure and a read failure become different local exceptions, and each keeps
            // the original as its cause.
            throw SdkLocalException.create(formatApiName("list_organizations") + " unable to transform JSON response", e);
        } catch (IOException e) {
            throw SdkLocalException.create(formatApiName("list_organizations") + " unable to read data from response body", e);
        }
    }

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
                                    // The user ZUID is sent as a query parameter on the internal
                                    // organizations path, not on the public one.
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
                List<Organization> returnedOrgsList = json.readStringToList(new String(returnedList, StandardCharsets.UTF_8), targetClassType);
                return returnedOrgsList;
            } catch (JsonException e) {
                throw SdkLocalException.create(formatApiName("list_internal-orgs") + " unable to transform JSON response", e);
            } catch (IOException e) {
                throw SdkLocalException.create(formatApiName("list_internal-orgs") + " unable to read data from response body", e);
            }
        } catch (StratusServiceException e) {
            // Every 400 is turned into a resource-not-found error, whatever its error code. Any
            // other status is rethrown unchanged.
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

    @Override
    public void setDefaultOrganization(SetDefaultOrganizationRequest request) throws SdkException {
        executionHandler.execute(
                new ExecutionParams()
                        .withInput(request)
                        .withOperationName("set_default_org")
                        .withRequestTransformer(new RequestTransformer<SetDefaultOrganizationRequest>() {
                            @Override
                            public Request transform(SetDefaultOrganizationRequest request) {

                                // The organization ID must be present. The ID is read from the
                                // request without a presence check, and it becomes the last path
                                // segment after "default".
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

                                    // Organization ID, mail and ZUID are each optional. A missing
                                    // one is left out of the query instead of being sent empty.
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
            // Error codes are checked in order, and the first match decides which exception is
            // thrown. The message text from formatApiName is joined directly to the detail text.
            // If nothing matches, the original exception is rethrown.
            switch (e.statusCode()) {
                case 400:
                    // Each check first needs an error body, so a 400 or 403 without one is
                    // rethrown as it came.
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
            throw e;
        }
    }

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

                                    // The same optional parameters as for the admin update, each
                                    // added only when present.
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
            // The mapping is the same as for the admin update, plus the access_forbidden code. If
            // nothing matches, the original exception is rethrown.
            switch (e.statusCode()) {
                case 400:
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

    @Override
    public void closeOrganization(CloseOrganizationRequest request) throws SdkException {
        executionHandler.execute(
                new ExecutionParams()
                        .withInput(request)
                        .withOperationName("close_organization")
                        .withRequestTransformer(new RequestTransformer<CloseOrganizationRequest>() {
                            @Override
                            public Request transform(CloseOrganizationRequest request) {

                                // The organization ID is required here and is read from the
                                // request without a presence check.
                                Url.Builder urlBuilder = createServiceEndpoint()
                                        .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                        .addEncodedPathSegment("close")
                                        .addEncodedQueryParameter("organizationId", request.organizationId().get());

                                // The force parameter is sent only when it is set. A null leaves
                                // it out of the query.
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

    @Override
    public void addOrganizationUsers(AddOrganizationUsersRequest request) throws SdkException {
        // The user list is turned into JSON before the request is built. A marshalling failure
        // therefore ends the call locally, and nothing is sent.
        final byte[] users;
        try {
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

                                    // The organization ID is required and is read without a
                                    // presence check.
                                    Url url = createServiceEndpoint()
                                            .addEncodedPathSegments(ORGANIZATION_API_PATH)
                                            .addEncodedPathSegment(USERS)
                                            .addEncodedPathSegment("register")
                                            .addEncodedQueryParameter("organizationId", request.organizationId().get())
                                            .build();
                                    // The provider wraps the same byte array in a new stream on
                                    // every call, so the body can be read from the first byte more
                                    // than once.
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
            // Unknown role, unknown user and existing membership are all reported as
            // resource-not-found. If nothing matches, the original exception is rethrown.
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
            // A 413 is mapped only when its error code is input_too_large. Any other 413 is
            // rethrown unchanged.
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

    @Override
    public void inviteUsersToOrganization(InviteUsersToOrganizationRequest request) throws SdkException {
        // The invitation list is marshalled up front, for the same reason as in
        // addOrganizationUsers.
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
                                    // Here the organization ID is optional. It is added to the
                                    // query only when present, unlike the register call, which
                                    // requires it.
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
                    // Unlike addOrganizationUsers, an existing member is reported here as a
                    // conflict.
                    if (e.error().isPresent() && (ApiError.user_already_member == ApiError.forName(e.error().get().errorCode()))) {
                        throw resourceConflicted(
                                e.response(),
                                formatApiName("invite_organization_users") + "User is already part of organization",
                                e.serviceRequestId(),
                                e.statusCode());
                    }
            }
            // As in addOrganizationUsers, only the input_too_large code is mapped for a 413.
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

}
