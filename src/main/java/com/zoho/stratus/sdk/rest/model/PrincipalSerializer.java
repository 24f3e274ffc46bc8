/*
 * Writes a Principal back out as JSON, in the shapes the policy deserializer's buildPrincipal
 * reads. It dispatches on getType and casts to the matching subtype. All becomes the bare string
 * "*", ClientPortal and TrustedSigner each become a single-key object, and every other type is
 * handled as PrincipalUsers with optional IAM and Service keys. The casts hold only if each
 * subtype reports the type constant it is dispatched on.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zoho.stratus.sdk.rest.model.clientportal.ClientPortal;
import com.zoho.stratus.sdk.rest.model.clientportal.ClientPortalOrganization;
import com.zoho.stratus.sdk.rest.model.clientportal.ClientPortalPrincipal;

import java.io.IOException;
import java.util.List;

public class PrincipalSerializer extends StdSerializer<Principal>  {

	public PrincipalSerializer() {
		this(null);
	}
	public PrincipalSerializer(Class<Principal> type) {
		super(type);
	}
	@Override
	public void serialize(Principal principal, JsonGenerator jsonGenerator,
			SerializerProvider provider) throws IOException {

		if(principal.getType() == PrincipalUserType.All) {
			jsonGenerator.writeString("*");
		} else if (principal.getType() == PrincipalUserType.ClientPortal) {
			jsonGenerator.writeStartObject();
			ClientPortalPrincipal clientPortalPrincipal = (ClientPortalPrincipal) principal;
			// The ClientPortal object is nested inside the outer object, so the two writeEndObject
			// calls at the end close them in reverse order; every start call must be balanced.
			jsonGenerator.writeObjectFieldStart("ClientPortal");
			jsonGenerator.writeStringField("Service", clientPortalPrincipal.getServiceName());
			
			if(clientPortalPrincipal.isAllPortals()) {
				jsonGenerator.writeStringField("Portal", "*");
			} else {
				jsonGenerator.writeObjectFieldStart("Portal");
				List<ClientPortal> clientPortals = clientPortalPrincipal.getClientPortals();
				
				for(ClientPortal clientPortal : clientPortals) {
					// A portal covering all organizations is written as "*". Otherwise it is
					// written as an object that maps each organization id to "*" or to an array of
					// users, mirroring what the parser accepts.
					if(clientPortal.isIncludeAllOrganizations()) {
						jsonGenerator.writeStringField(clientPortal.getPortalId(), "*");
					} else {
						jsonGenerator.writeObjectFieldStart(clientPortal.getPortalId());
						for(ClientPortalOrganization organization : clientPortal.getClientPortalOrganizations()) {
							if(organization.isAllUsers()) {
								jsonGenerator.writeStringField(organization.getOrganizationId(), "*");
							} else {
								jsonGenerator.writeArrayFieldStart(organization.getOrganizationId());
								for(String users : organization.getSpecificUsers()){
									jsonGenerator.writeString(users);
								}
								jsonGenerator.writeEndArray();
							}
						}
						jsonGenerator.writeEndObject();
					}
				}
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndObject();
			jsonGenerator.writeEndObject();
		} else if (principal.getType() ==PrincipalUserType.TrustedSigner) {
			jsonGenerator.writeStartObject();
			TrustedSingerPrincipal trustedSinger = (TrustedSingerPrincipal) principal;
			jsonGenerator.writeObjectFieldStart("TrustedSigner");
			OrganizationSigner organizationSigner =  trustedSinger.getOrganizationSigner();
			// A TrustedSingerPrincipal holds one OrganizationSigner, so exactly one organization
			// id key is written under TrustedSigner.
			jsonGenerator.writeArrayFieldStart(organizationSigner.getOrganizationId());
			for(String value : organizationSigner.getSignerNames()) {
				jsonGenerator.writeString(value);
			}
			jsonGenerator.writeEndArray();
			jsonGenerator.writeEndObject();
			jsonGenerator.writeEndObject();
		} else {
			PrincipalUsers principalUsers = (PrincipalUsers) principal;
			jsonGenerator.writeStartObject();
			if(principalUsers.getUser() != null) {
				if(principalUsers.getUser().getType() == IAMUserType.All) {
					jsonGenerator.writeStringField("IAM", "*");
				} else {
					jsonGenerator.writeObjectFieldStart("IAM");
					IAMUsers users = (IAMUsers) principalUsers.getUser();
					for(ServiceOrganizationUser organizationUser : users.getServiceOrganizationUsers()) {
						// A null or empty user list is written as "*", so an organization with no
						// listed users round-trips as organization-wide access.
						if(organizationUser.getUsers() == null || organizationUser.getUsers().isEmpty()) {
							jsonGenerator.writeStringField(organizationUser.getOrganizationId(), "*");
						} else {
							jsonGenerator.writeArrayFieldStart(organizationUser.getOrganizationId());
							for (String value : organizationUser.getUsers()) {
								jsonGenerator.writeString(value);
							}
							jsonGenerator.writeEndArray();
						}
					}
					jsonGenerator.writeEndObject();
				}
			}
			// An empty or null service list is omitted, so a PrincipalUsers with no IAM user and
			// no services serializes to {}.
			if(principalUsers.getZohoServices() != null && !principalUsers.getZohoServices().isEmpty()) {
				jsonGenerator.writeArrayFieldStart("Service");
				for(String value : principalUsers.getZohoServices()) {
					jsonGenerator.writeString(value);
				}
				jsonGenerator.writeEndArray();
			}
			jsonGenerator.writeEndObject();
		}	
	}
}
