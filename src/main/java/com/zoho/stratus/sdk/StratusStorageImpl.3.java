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
import com.zoho.stratus.sdk.rest.model.AddUsersToGroupsRequest;
import com.zoho.stratus.sdk.rest.model.AttachPoliciesToGroups;
import com.zoho.stratus.sdk.rest.model.AttachPolicyToUsersRequest;
import com.zoho.stratus.sdk.rest.model.GroupPolicy;
import com.zoho.stratus.sdk.rest.model.ListGroupPoliciesRequest;
import com.zoho.stratus.sdk.rest.model.ListGroupUsersRequest;
import com.zoho.stratus.sdk.rest.model.ListUserPoliciesRequest;
import com.zoho.stratus.sdk.rest.model.RemovePoliciesFromGroups;
import com.zoho.stratus.sdk.rest.model.RemovePolicyFromUsersRequest;
import com.zoho.stratus.sdk.rest.model.RemoveUsersFromGroupRequest;
import com.zoho.stratus.sdk.rest.model.UserInGroup;
import com.zoho.stratus.sdk.rest.model.UserPolicy;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Implements StratusStorage over the service REST endpoints. Every method follows the same steps:
 * build the JSON body if one is needed, run the call through executionHandler with a
 * RequestTransformer that builds the URL, then turn chosen service errors into SDK exceptions.
 */
public class StratusStorageImpl implements StratusStorage {

    private final Json json;
    private final ExecutionHandler executionHandler;

         @Override
        public void addUsersToGroups(AddUsersToGroupsRequest request) throws StratusServiceException, IOException{
            byte[] users;
            try {
                // The body is serialized once, before the call. A marshalling failure therefore
                // surfaces as SdkLocalException and no request is sent. The array is assigned
                // exactly once, and the catch always throws, so the lambda below can capture it.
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
                            // For group "eng" with organizationId "o1", this builds
                            // .../v1/groups/eng/users/register?organizationId=o1.
                            Url.Builder url = createServiceEndpoint()
                                .addEncodedPathSegments("v1/groups")
                                .addEncodedPathSegment(request.getGroupName())
                                .addEncodedPathSegment("users")
                                .addEncodedPathSegment("register");
                             // The organizationId query parameter is added only when present. When
                             // it is absent, the parameter is left out entirely.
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
                // Only exact pairs of status and error code are translated. An unlisted status, a
                // missing error body, or a different error code on a listed status all fall
                // through to the rethrow below.
                if(e.statusCode() == 400) {  
                  // The error code is checked only after e.error() is present. An error response
                  // with no parsed body goes straight to the rethrow.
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
                // Any service error not matched above is rethrown unchanged, so callers still get
                // the raw status and request id.
                throw e;
            }
            }
            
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
                                // For policy "p1" this builds .../v1/policies/p1/users. The user
                                // zuids go in the POST body.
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
                        // This mapping depends only on the status code and ignores the error body.
                        // Every 400, 404 and 409 becomes a typed exception, and all other statuses
                        // are rethrown as they are.
                        switch (e.statusCode()) {
                            case 400:
                                // Every 400 is reported as bad request without inspecting the
                                // error code.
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
            @Override
    public List<UserInGroup> listGroupUsers(ListGroupUsersRequest request) throws SdkException{
        // The call sits outside the try. Service errors here propagate untranslated, and only
        // reading or parsing the body is wrapped.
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
            // When the response carries no content, null is what gets passed to
            // IOUtils.toByteArray.
            byte[] returnedList =  IOUtils.toByteArray(response.content().orElse(null));

            // The body is decoded as UTF-8 and parsed as a JSON array into a List of UserInGroup.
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


    @Override
    public List<UserPolicy> listUserPolicy(ListUserPoliciesRequest request) throws StratusServiceException  {
        try{
            Response response = executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("list_user_policies")
                .withRequestTransformer(new RequestTransformer<ListUserPoliciesRequest>() {
                    @Override
                    public Request transform(ListUserPoliciesRequest request) {
                        // Here the fixed segment "users" comes before the id, unlike
                        // attach/remove, where the policy name comes first. For zuid "123" the
                        // result is .../v1/policies/users/123.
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

            // The body is read inside the same try as the call. An IOException while reading
            // becomes SdkLocalException, and service errors go to the switch below.
            byte[] returnedList =  IOUtils.toByteArray(response.content().orElse(null));
            return json.readStringToList(
                new String(returnedList, StandardCharsets.UTF_8),
                new Type<List<UserPolicy>>() {}
            );
            
        }catch (StratusServiceException e) {
            // Every 400 is reported as bad request regardless of the error code. All other
            // statuses are rethrown unchanged.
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
    @Override
    public List<GroupPolicy> listGroupPolicies(ListGroupPoliciesRequest request) throws StratusServiceException {
        
        try{
            Response response = executionHandler.execute(new ExecutionParams()
                .withInput(request)
                .withOperationName("list_group_policies")
                .withRequestTransformer(new RequestTransformer<ListGroupPoliciesRequest>() {
                    @Override
                    public Request transform(ListGroupPoliciesRequest request) {
                        // For group "eng" this builds .../v1/policies/groups/eng.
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
            // Only 400 is translated. Any other service status reaches the caller as the original
            // exception.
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
           @Override
    public void removeUsersFromGroups(RemoveUsersFromGroupRequest request) throws StratusServiceException {
        byte[] users;
        try {
            // The user ids are serialized before the call, so a marshalling failure stops here
            // with SdkLocalException.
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
                        // This is the same path as adding users, but it ends in "deregister". For
                        // group "eng" it builds .../v1/groups/eng/users/deregister.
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
                // The translation rules match addUsersToGroups, except that 409 checks
                // user_not_member rather than user_already_member.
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
            // Any status or error-code pair not matched above is rethrown unchanged.
            throw e;
        }
    }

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
                        // This is the same path as attachPolicyToUsers. Only the HTTP method tells
                        // attach and remove apart.
                        Url.Builder url = createServiceEndpoint()
                            .addEncodedPathSegments("v1/policies")
                            .addEncodedPathSegment(request.getPolicyName())
                            .addEncodedPathSegment("users");
                        if (request.organizationId().isPresent()) {
                            url.addEncodedQueryParameter("organizationId", request.organizationId().get());
                        }  
                        // This is a DELETE that still sends a JSON body of user zuids, with the
                        // content-type header set to match.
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
            // 400 and 404 are always translated. Other statuses, including 409, are rethrown
            // unchanged.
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

@Override
public void attachPolicyToGroups(AttachPoliciesToGroups request)
        throws StratusServiceException {
        byte[] groups;
        try {
            // The body is whatever request.getGroupName() serializes to, sent as JSON.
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
                        // For policy "p1" this builds .../v1/policies/p1/groups. It is the same
                        // path as removePolicyFromGroups and differs only in the HTTP method.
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
            // The mapping depends only on the status code. 400, 404 and 409 each get a typed
            // exception, and anything else is rethrown.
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
@Override
public void removePolicyFromGroups(RemovePoliciesFromGroups request)
        throws StratusServiceException {
        byte[] groups;
        try {
            // The group names are serialized up front and sent as the DELETE body below.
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
                        // This is a DELETE with a JSON body. The groups to detach travel in the
                        // body, not in the URL.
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
                    // The message embeds the policy name from the request. This is the method
                    // parameter, since the transformer's own parameter is scoped to transform().
                    throw resourceNotFound(e.response(), formatApiName("remove_policy_from_groups") + "policy ["+request.getPolicyName()+"] not found", e.serviceRequestId(), e.statusCode());
                default:
                    throw e;
            }
    }  
}  
}
