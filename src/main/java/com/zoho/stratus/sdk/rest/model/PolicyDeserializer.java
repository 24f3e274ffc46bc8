/*
 * Jackson deserializer that turns a policy JSON document into a Policy. deserialize reads the
 * whole tree and checks the top-level Version and Statement keys. For each statement element it
 * then calls buildAction, buildPrincipal, buildResources and buildCondition in that order. Each
 * helper validates its own subtree and throws IOException on the first malformed piece, so no
 * partially built Policy is ever returned. The parser is closed in a finally block whether parsing
 * succeeds or fails.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.stratus.sdk.core.logging.SdkLogger;
import com.zoho.stratus.sdk.rest.model.clientportal.ClientPortal;
import com.zoho.stratus.sdk.rest.model.clientportal.ClientPortalOrganization;
import com.zoho.stratus.sdk.rest.model.clientportal.ClientPortalPrincipal;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This는 policy json 문자를 객체 형태로 변환시켜주는 객체입니다.
 */
public class PolicyDeserializer extends JsonDeserializer<Policy> {

	private static final SdkLogger LOGGER = SdkLogger.loggerFor(PolicyDeserializer.class);
	
	@Override
	public Policy deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException {
		try {
			// readTree consumes the entire current JSON value, so the keys below can be looked up
			// in any order instead of being read token by token.
			JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);
			// Only the presence of the keys is checked here, so a JSON null Version still passes
			// and asText turns it into the text "null".
			if (!rootNode.has("Version") || !rootNode.has("Statement")) {
				throw new IOException("'Version' or 'Statement' is missing in the policy");
			}
			String version = rootNode.get("Version").asText();
			JsonNode statementNode = rootNode.get("Statement");
			// A lone statement object is rejected; even a single statement must be wrapped in an
			// array.
			if (!statementNode.isArray()) {
				throw new IOException("Statement must an array");
			}
			List<PolicyStatement> statements = new ArrayList<>();
			for (JsonNode defNode : statementNode) {
				PolicyStatement statement = new PolicyStatement();
				// path returns a missing node instead of null, so an absent Sid gives an empty
				// string that the isEmpty check below reports, rather than a NullPointerException.
				String sid = defNode.path("Sid").asText();
				if (Strings.isEmpty(sid)) {
					throw new IOException("'Sid' is missing in a Statement");
				}
				statement.setSid(sid);
				JsonNode effectNode = defNode.get("Effect");
				// An absent Effect node and a null result from Effect.fromValue both end in the
				// same missing-Effect error.
				Effect effect = effectNode == null ? null : Effect.fromValue(effectNode.asText());
				if (effect == null) {
					throw new IOException("'Effect' is missing in a Statement");
				}
				statement.setEffect(effect);
				JsonNode actionNode = defNode.get("Action");
				if (actionNode == null) {
					throw new IOException("'Action' is missing in a Statement");
				}
				List<Action> action = buildAction(defNode.get("Action"));
				if (action == null) {
					throw new IOException("'Action' is missing");
				}
				statement.setAction(action);
				// Principal is optional; when the key is absent the statement's principal is
				// simply left unset.
				if (defNode.get("Principal") != null) {
					Principal principal = buildPrincipal(defNode.get("Principal"));
					if (null != principal) {
						statement.setPrincipal(principal);
					}
				}
				// Resource is mandatory, unlike Principal and Condition: buildResources throws
				// when the key is absent.
				List<String> resources = buildResources(defNode.get("Resource"));
				statement.setResources(resources);
				// Condition is optional; buildCondition returns null when the key is absent, and
				// the setter is then skipped.
				Condition condition = buildCondition(defNode.get("Condition"));
				if(condition!= null) {
					statement.setCondition(condition);
				}
				statements.add(statement);
			}
			Policy policy = new Policy();
			policy.setVersion(version);
			policy.setStatements(statements);
			return policy;
		} finally {
			// Closing in finally releases the parser even when a validation step throws partway
			// through the statements.
			jsonParser.close();
		}

	}

	/**
	 * Action 필드에 대한 파깅을 진행합니다.
	 * 
	 * @param actionNode node 객체
	 * @return Action List 객체
	 * @throws IOException Action이 형식에 맞지 않은경우 Exception을 발생 시킵니다.
	 */
	private List<Action> buildAction(JsonNode actionNode) throws IOException {
		if (actionNode == null) {
			throw new IOException("'Action' is empty, must include atleast one action");
		}

		// The scalar "*" becomes the single AllActions entry; any other scalar is matched by
		// name, like each array element.
		if (actionNode.isValueNode()) {
			String name = actionNode.asText();
			return Collections.singletonList("*".equals(name) ? Action.AllActions : toAction(name));
		} else if (actionNode.isArray()) {
			List<Action> multiActions = new ArrayList<>();
			for (JsonNode act : actionNode) {
				// A name that is not an Action constant is reported as an IOException.
				multiActions.add(toAction(act.asText()));
			}
			return multiActions;
		} else {
			// Objects and any other non-scalar, non-array shape are rejected.
			throw new IOException("'Action' format is invalid");
		}
	}

	/**
	 * Action.valueOf matches the exact enum constant name, case included. The unchecked
	 * IllegalArgumentException is rewrapped as an IOException, so callers see one checked failure
	 * type; for example the name "foo" yields "No such Action 'foo' is available".
	 */
	private static Action toAction(String name) throws IOException {
		try {
			return Action.valueOf(name);
		} catch (IllegalArgumentException e) {
			throw new IOException(String.format("No such Action '%s' is available", name), e);
		}
	}

	/**
	 * Resource 필드에 대한 파깅을 진행합니다.
	 * 
	 * @param resourceNode 노드 객체
	 * @return Resource List 객채
	 * @throws IOException Resource가 형식에 맞지 않은 경우 Exception을 발생 시킵니다.
	 */
	private List<String> buildResources(JsonNode resourceNode) throws IOException {
		if (resourceNode == null) {
			throw new IOException("'Resource' is missing in a Statement");
		}

		// A scalar Resource becomes a one-element list, and a non-text scalar keeps its text form,
		// so the number 5 becomes "5".
		if (resourceNode.isValueNode()) {
			return Collections.singletonList(resourceNode.asText());
		} else if (resourceNode.isArray()) {
			// Array elements are converted with asText without any per-element type check.
			List<String> resources = new ArrayList<>();
			for (JsonNode res : resourceNode) {
				resources.add(res.asText());
			}
			return resources;
		} else {
			throw new IOException("'Resource' format is invalid");
		}
	}
	
	/**
	 * Principal 필드에 대한 파깅을 진행합니다.
	 * 
	 * <pre>
	 *    Principal accept following keys:
	 *        1. IAM
	 *        2. Service
	 *        3. TrustedSigner
	 *        4. ClientPortal
	 *                    
	 * </pre>
	 * 
	 * 주요 속성들은 Principal 객체 유형에 따라 속성들을 읽어 foramatting 작업을 거친뒤 반환합니다. 
	 * 
	 * @param principalNode node 객체
	 * @return Principal 타입 객체
	 * @throws IOException Principal이 형식에 맞지 않은경우 Exception을 발생 시킵니다. 
	 */
	private Principal buildPrincipal(JsonNode principalNode) throws IOException {
		// Returns null for a null node; deserialize already guards this call with its own null
		// check.
		if (principalNode == null) {
			return null;
		}
		// textValue gives null for non-text scalars, so a number such as 1 fails the '*'
		// comparison and is rejected.
		if (principalNode.isValueNode()) {
			String value = principalNode.textValue();
			if (!"*".equals(value)) {
				throw new IOException("'Principal' value can be only '*'");
			}
			return new AllPrincipals();
		} else if (principalNode.isObject()) {

			// IAM
			IAMUser iamUser = null;
			List<ServiceOrganizationUser> serOrg;
			// Service
			List<String> services = new ArrayList<>();
			JsonNode servicesNode;
			JsonNode trustedSignerNode;
			OrganizationSigner organizationSigner = null;
			Iterator<String> fields;
			List<String> users;
			JsonNode value;
			JsonNode portalNode;
			JsonNode portalIdNode;
			JsonNode serviceNameNode;
			String portalId;
			String organziationId;
			Iterator<String> userRepresentations;
			ClientPortalOrganization clientPortalOrganization;
			JsonNode organizationNode;
			String organizationId;
			String key;
			List<String> signerNames;
			List<ClientPortal> clientPortals = new ArrayList<>();
			List<ClientPortalOrganization> clientPortalOrganizations;
			Iterator<String> portalFields;
			ClientPortalPrincipal.Builder clientPortalBuilder = ClientPortalPrincipal.builder();
			boolean isClientPortalPrincipal = false;
			String serviceName = "";
			boolean trustedSignerPrincipal = false;

			// Keys are visited in document order. Each recognised key fills its own accumulator,
			// and the flags set along the way decide which Principal subtype is returned after the
			// loop.
			Iterator<String> iterator = principalNode.fieldNames();

			while (iterator.hasNext()) {
				String fieldName = iterator.next();

				// Parse IAM Field Starts--
				switch (fieldName) {
				case "IAM":
					JsonNode iamNode = principalNode.get("IAM");
					// IAM must be either the string "*", which gives AllUsers, or an object that
					// maps organization ids to "*" or to arrays of user names.
					if (!iamNode.isValueNode() && !iamNode.isObject()) {
						throw new IOException("'IAM' can only be '*' or a organization users map.");
					}
					if (iamNode.isValueNode()) {
						key = iamNode.asText();
						if (!"*".equals(key)) {
							throw new IOException("'IAM' value can only be '*'");
						}
						iamUser = new AllUsers();
					} else {
						serOrg = new ArrayList<>();
						fields = iamNode.fieldNames();
						while (fields.hasNext()) {
							organizationId = fields.next();
							value = iamNode.get(organizationId);
							if (!value.isValueNode() && !value.isArray()) {
								throw new IOException(
										"'IAM' organization can be mapped to '*' or an array of users");
							}
							// For example, {"o1":["u1","u2"]} produces
							// ServiceOrganizationUser("o1", [u1, u2]). A scalar value takes the
							// else branch instead, which uses the organization-only constructor
							// with no user list.
							if (value.isArray()) {
								users = new ArrayList<>();
								for (JsonNode s : iamNode.get(organizationId)) {
									users.add(s.asText());
								}
								ServiceOrganizationUser user = new ServiceOrganizationUser(organizationId, users);
								serOrg.add(user);
							} else {
								ServiceOrganizationUser user = new ServiceOrganizationUser(organizationId);
								serOrg.add(user);
							}
						}
						iamUser = new IAMUsers(serOrg);
					}
					break;
				// Parse IAM Field Ends--

				// Parse Service Field--
				case "Service":
					// Service must be an array. Its texts go into the services list created before
					// the loop, so a principal without Service gets an empty list rather than
					// null.
					servicesNode = principalNode.get("Service");
					if (!servicesNode.isArray()) {
						throw new IOException("'Service' can only be an array");
					}
					for (JsonNode jsonNode : servicesNode) {
						services.add(jsonNode.asText());
					}
					break;
				// Parse Trust Signer Field starts --
				case "TrustedSigner":
					// Setting this flag makes the method return a TrustedSingerPrincipal unless a
					// ClientPortal key is also present.
					trustedSignerPrincipal = true;
					trustedSignerNode = principalNode.get("TrustedSigner");
					if (!trustedSignerNode.isObject()) {
						throw new IOException("'TrustedSigner' can only be organization signer map.");
					}
					fields = trustedSignerNode.fieldNames();
					while (fields.hasNext()) {
						organizationId = fields.next();
						value = trustedSignerNode.get(organizationId);
						// Each organization id under TrustedSigner must map to an array of signer
						// names; a scalar "*" is not accepted here, unlike IAM.
						if (!value.isArray()) {
							throw new IOException(
									"'Trusted Signer' organization can be mapped an array of signer names");
						}
						signerNames = new ArrayList<>();
						for (JsonNode s : trustedSignerNode.get(organizationId)) {
							signerNames.add(s.asText());
						}
						organizationSigner = new OrganizationSigner(organizationId, signerNames);
					}
					break;
				// Parse Trust Siner Field ends--

				// Parse ClientPortal Field starts--
				case "ClientPortal":
					// ClientPortal takes precedence in the return logic below, whatever other keys
					// appear alongside it.
					isClientPortalPrincipal = true;
					JsonNode clientPortalNode = principalNode.get("ClientPortal");
					if (!clientPortalNode.isObject()) {
						throw new IOException("'ClientPortal' can only be an object.");
					}

					// The nested Service key is required and must be a scalar; its text becomes
					// the builder's service name.
					serviceNameNode = clientPortalNode.get("Service");
					if (serviceNameNode == null || !serviceNameNode.isValueNode()) {
						throw new IOException("'ServiceName' can only be a String");
					}
					serviceName = serviceNameNode.asText();
					clientPortalBuilder.withServiceName(serviceName);
					// Parse ClientPortal's Portal Starts
					portalNode = clientPortalNode.get("Portal");
					if (portalNode == null || (!portalNode.isObject() && !portalNode.isValueNode())) {
						throw new IOException("'Portal' value can only be '*' or a object");
					}
					// A "*" Portal switches the builder to all-portals mode, and no portal list is
					// built.
					if(portalNode.isValueNode()) {
						key = portalNode.asText();
						if (!"*".equals(key)) {
							throw new IOException("'Portal' value can only be '*'");
						}
						clientPortalBuilder.withAllPortals(true);
					} else {
						// For example, {"p1":"*","p2":{"o1":["u1"],"o2":"*"}} yields two
						// ClientPortal entries. p1 covers all of its organizations, and p2 holds
						// o1 limited to u1 plus o2 with all users.
						portalFields = portalNode.fieldNames();
						while (portalFields.hasNext()) {
							portalId = portalFields.next();
							portalIdNode = portalNode.get(portalId);
							if(!portalIdNode.isObject() && !portalIdNode.isValueNode()) {
								throw new IOException("'Portal' can only be an organization user map or '*'");
							}
							if(portalIdNode.isValueNode()) {
								key = portalIdNode.asText();
								if (!"*".equals(key)) {
									throw new IOException("'Portal-Id' value can only be '*'");
								}
								ClientPortal clientPortal = ClientPortal.builder().withPortalId(portalId).withAllOrganizations(true).build();
								clientPortals.add(clientPortal);
							} else {
								// Each portal collects only its own organizations
								clientPortalOrganizations = new ArrayList<>();
								userRepresentations = portalIdNode.fieldNames();
								while(userRepresentations.hasNext()) {
									organziationId = userRepresentations.next();
									organizationNode = portalIdNode.get(organziationId);
									if(!organizationNode.isValueNode() && !organizationNode.isArray()) {
										throw new IOException("'OrganizationId' organization can be mapped to '*' or an array of users");
									}
									if (organizationNode.isArray()) {
										users = new ArrayList<>();
										for (JsonNode s : portalIdNode.get(organziationId)) {
											users.add(s.asText());
										}
										clientPortalOrganization = ClientPortalOrganization.builder()
												.withOrganizationId(organziationId).withUsers(users).build();
										clientPortalOrganizations.add(clientPortalOrganization);
									} else {

										key = organizationNode.asText();
										if (!"*".equals(key)) {
											throw new IOException("'Organization Id' value can only be '*'");
										}
										clientPortalOrganization = ClientPortalOrganization.builder()
												.withOrganizationId(organziationId).withAllUsers(true).build();
										clientPortalOrganizations.add(clientPortalOrganization);
									}
								}
								ClientPortal clientPortal = ClientPortal.builder().withPortalId(portalId).withOrganizations(clientPortalOrganizations).build();
								clientPortals.add(clientPortal);
							}
							clientPortalBuilder.withClientPortals(clientPortals);
						}

					}
					// Parse ClientPortal's Portal Ends
					break;
				// Parse ClientPortal Field ends--
				default:
					// Any other key fails the whole principal, including a differently cased name
					// such as "iam", because the switch compares exact strings.
					throw new IOException("Principal can only contain 'IAM', 'Service', 'ClientPortal' or 'TrustedSigner'");
				}
			}
			// Return order is ClientPortal first, then PrincipalUsers when no TrustedSigner key
			// was seen, and otherwise TrustedSingerPrincipal.
			if(isClientPortalPrincipal) {
				return clientPortalBuilder.build();
			}
			if(!trustedSignerPrincipal) {
				// iamUser is still null here when only Service was given, and services is empty
				// when only IAM was given.
				return new PrincipalUsers(iamUser, services);
			}
			return new TrustedSingerPrincipal(organizationSigner);
		} else {
			// Arrays and other shapes that are neither "*" nor an object are rejected.
			throw new IOException("'Principal' is not in a valid format");
		}

	}
	
	/**
	 * Condition 필드에 대한 파깅을 진행합니다.
	 * 
	 * @param conditionNode node 객체
	 * @return Condition 객체
	 * @throws IOException Condition이 형식에 맞지 않은경우 Exception을 발생 시킵니다.
	 */
	private Condition buildCondition(JsonNode conditionNode) throws IOException {
		if (conditionNode == null) {
			return null;
		}
		if (!conditionNode.isObject()) {
			throw new IOException("'Condition' must be an object");
		}
		// TreeMap keeps the operators sorted by their natural ordering rather than by the order in
		// which they appear in the document.
		Map<Operator, List<Context>> conditionsMap = new TreeMap<Operator, List<Context>>();
		Iterator<String> iterator = conditionNode.fieldNames();
		while (iterator.hasNext()) {
			String operatorName = iterator.next();
			// An unknown operator name fails the whole parse, and the message names the operator.
			Operator operator = Operator.fromValue(operatorName);
			if (operator == null) {
				throw new IOException(String.format("No such Operator '%s' is available", operatorName));
			}

			JsonNode ctxNode = conditionNode.get(operatorName);
			if (!ctxNode.isObject()) {
				throw new IOException("'Operator' must be an object");
			}

			List<Context> contexts = new ArrayList<>();
			Iterator<String> ctxItr = ctxNode.fieldNames();
			while (ctxItr.hasNext()) {
				String ctxName = ctxItr.next();
				// Context keys are checked the same way: an unrecognised name aborts the parse.
				ContextKey contextKey = ContextKey.fromValue(ctxName);
				if (contextKey == null) {
					throw new IOException(String.format("No such context key '%s' is available", ctxName));
				}
				JsonNode ctxValueNode = ctxNode.get(ctxName);
				if (!(ctxValueNode.isArray()) && !(ctxValueNode.isValueNode())) {
					throw new IOException("context values can be a single value or an array");
				}
				List<String> values = new ArrayList<>();
				// A scalar value becomes a one-element list, so "x" gives ["x"]; array values keep
				// their order.
				if (ctxValueNode.isValueNode()) {
					values.add(ctxNode.get(ctxName).asText());
				} else {
					for (JsonNode jsonNode : ctxValueNode) {
						values.add(jsonNode.asText());
					}
				}
				Context context = new Context();
				context.setContextKey(contextKey);
				context.setValue(values);
				contexts.add(context);
			}
			conditionsMap.put(operator, contexts);
		}
		return new Condition(conditionsMap);
	}

}
