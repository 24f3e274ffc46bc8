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
import com.zoho.stratus.sdk.core.exception.StratusError;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.core.json.Type;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.rest.http.ExecutionHandler;
import com.zoho.stratus.sdk.rest.http.ExecutionParams;
import com.zoho.stratus.sdk.rest.http.handler.JsonResponseHandler;
import com.zoho.stratus.sdk.rest.internal.ApiError;
import com.zoho.stratus.sdk.rest.model.CreateGroupRequest;
import com.zoho.stratus.sdk.rest.model.DeleteGroupRequest;
import com.zoho.stratus.sdk.rest.model.DeleteUserInvitationRequest;
import com.zoho.stratus.sdk.rest.model.GetGroupDetailsRequest;
import com.zoho.stratus.sdk.rest.model.GetOrganizationUserInvitationsRequest;
import com.zoho.stratus.sdk.rest.model.Group;
import com.zoho.stratus.sdk.rest.model.GroupsListing;
import com.zoho.stratus.sdk.rest.model.Invitations;
import com.zoho.stratus.sdk.rest.model.ListGroupsRequest;
import com.zoho.stratus.sdk.rest.model.ListOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.OrganizationUser;
import com.zoho.stratus.sdk.rest.model.ReInviteUsersToOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.RemoveAdminRequest;
import com.zoho.stratus.sdk.rest.model.RemoveOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.RenameGroupRequest;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Default implementation of the {@link StratusStorage} interface.
 */
public class StratusStorageImpl implements StratusStorage {

	private static final SdkLogger LOGGER = SdkLogger.loggerFor(StratusStorageImpl.class);

	/**
	 * Used directly for marshalling email lists and for parsing list responses.
	 */
	private final Json json;

	private final ExecutionHandler executionHandler;

	/**
	 * Supplies the JSON processor that JsonResponseHandler uses for single-object responses.
	 */
	private final Configuration configuration;

	@Override
	public void reInviteUsersToOrganization(ReInviteUsersToOrganizationRequest request) throws
			SdkException {
		// The email list is serialized before anything is sent, so a marshalling failure becomes a
		// local exception and no request reaches the service.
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
									// The path becomes v2/organizations/users/reinvite.
									// organizationId is appended only when the request has one.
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
			// Only a 400 carrying user_already_member and a 413 carrying input_too_large are
			// rewrapped as resource-not-found errors. The rewrapped error keeps the original
			// response, request id and status code. Any other service failure reaches the rethrow
			// below unchanged.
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

	@Override
	public List<Invitations> getOrganizationUserInvitations(
			GetOrganizationUserInvitationsRequest request) throws SdkException {


		Response response = executionHandler.execute(new ExecutionParams().withInput(request)
				.withOperationName("get_user_invitations")
				.withRequestTransformer(new RequestTransformer<GetOrganizationUserInvitationsRequest>() {
					@Override
					public com.zoho.nebula.requests.Request transform(
							GetOrganizationUserInvitationsRequest request) {
						// This uses the same path as delete_user_invitations. The GET method and
						// the missing body make it a listing.
						Url.Builder url = createServiceEndpoint()
								.addEncodedPathSegments("v2/organizations").addEncodedPathSegments(
										"users/invite");
						if(request.organizationId().isPresent()) {
							url.addEncodedQueryParameter("organizationId",
									request.organizationId().get());
						}

						LOGGER.info("URL: " + url.build().url());
						return com.zoho.nebula.requests.Request.builder().method(HttpMethod.GET).url(url.build());
					}

					@Override
					public EndpointType endpointType() {
						return EndpointType.service;
					}
				}));
		try {
			// The whole body is buffered in memory and decoded as UTF-8 before parsing.
			byte[] returnedList = IOUtils.toByteArray(response.content().orElse(null));
			if(returnedList == null){
				LOGGER.info("RETURNED LIST IS NULL");
			}
			// The anonymous Type subclass keeps the generic element type, which a plain Class
			// token loses to erasure. That is why list responses are parsed here rather than
			// through JsonResponseHandler.
			return json.readStringToList(new String(returnedList, StandardCharsets.UTF_8),
					new Type<List<Invitations>>() {
					});
		} catch (JsonException e) {
			// Parse and read failures are both wrapped as local exceptions tagged with the
			// operation name, with the original cause attached.
			throw SdkLocalException.create(
					formatApiName("get_user_invitations") + " unable to transform JSON response", e
			);
		} catch (IOException e) {
			throw SdkLocalException.create(
					formatApiName("get_user_invitations") + " unable to read data from response body", e
			);
		}

	}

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
									// This is the invitation path used for listing. A DELETE with
									// a JSON body of emails selects removal.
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

			// Status codes other than 400, 409 and 413 reach the final branch and are rethrown
			// unchanged.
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
			else {
				throw e;
			}
		}

	}



	@Override
	public List<OrganizationUser> listOrganizationUsers(ListOrganizationUsersRequest request) throws
		SdkException {

		Response response = executionHandler.execute(new ExecutionParams().withInput(request)
			.withOperationName("list_organization_users")
			.withRequestTransformer(new RequestTransformer<ListOrganizationUsersRequest>() {
			  @Override
			  public Request transform(ListOrganizationUsersRequest request) {
				// organizationId().get() is called with no isPresent check, so this operation
				// needs a request that carries an organization id. Most other operations here add
				// the parameter only when it is set.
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
			byte[] returnedList = IOUtils.toByteArray(response.content().orElse(null));
			// Same pattern as the invitations listing: the full body is buffered, decoded as
			// UTF-8, then parsed into a typed list.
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
							// As in listOrganizationUsers, the organization id is read without a
							// presence check and must be set on the request.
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

			// A 400 with unknown_user_role or unknown_user, or a 413 with input_too_large, becomes
			// a resource-not-found error. Every other case, including a 400 with a different code,
			// reaches the rethrow at the end.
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
							// Each query parameter is added only when present, so the admin may be
							// named by mail, by ZUID or by both. The POST carries no body.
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
			// A 400 maps user_not_found and invalid_org_id, and a 403 maps user_not_member.
			// Anything else, including those statuses with another code, is rethrown as received.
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


	@Override
	public GroupsListing createGroup(CreateGroupRequest request) throws
		SdkException {

		// The configured JSON processor maps the response straight to a GroupsListing, so parse
		// failures come from the handler rather than being wrapped here.
		return executionHandler.execute(
			new ExecutionParams().withInput(request).withOperationName("create_group")
				.withRequestTransformer(new RequestTransformer<CreateGroupRequest>() {
					@Override
					public Request transform(CreateGroupRequest request) {
						// Create, get and delete all address v1/groups followed by the group name.
						// Only the HTTP method (PUT, GET or DELETE) tells them apart.
						Url.Builder urlBuilder = createServiceEndpoint().addEncodedPathSegments("v1/groups")
							.addEncodedPathSegment(request.getGroupName());


						if(request.organizationId().isPresent())
							urlBuilder.addEncodedQueryParameter("organizationId",request.organizationId().get());
						return Request.builder().method(HttpMethod.PUT)
							.url(urlBuilder.build());
					}

					@Override
					public EndpointType endpointType() {
						return EndpointType.service;
					}
				}), new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), GroupsListing.class));

	}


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
				}), new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), GroupsListing.class));
	}


	@Override
	public Group renameGroup(RenameGroupRequest request) throws
		SdkException {

		return   executionHandler.execute(
			new ExecutionParams().withInput(request).withOperationName("rename_group")
				.withRequestTransformer(new RequestTransformer<RenameGroupRequest>() {
					@Override
					public Request transform(RenameGroupRequest request) {
						// The old name and then the new name become consecutive path segments
						// after v1/groups. Swapping these two calls swaps the direction of the
						// rename.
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
				}),new JsonResponseHandler(configuration.option(SdkOption.JSON_PROCESSOR), Group.class));

	}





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
			// The group list is read and decoded the same way as the other list operations.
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

			// Only a 404 whose error code resolves to group_not_found is rewrapped, keeping the
			// service status code and request id.
			if (e.statusCode() == 404) {
				if (e.error().isPresent() && ApiError.group_not_found == ApiError.forName(e.error().get().errorCode()))
					throw resourceNotFound(e.response(), formatApiName("delete_group")
						+ "Group does not exist",e.serviceRequestId(),e.statusCode());
			}
			throw e;
		}
	}

}
