package com.zoho.log360.casb.crps.util;

import com.manageengine.criteriamatcher.core.data.Criteria;
import com.manageengine.criteriamatcher.core.data.Criterion;
import com.manageengine.wsmfw.ids.policy.model.ADSCriteriaDetails;
import com.manageengine.wsmfw.ids.policy.model.Policy;
import com.manageengine.wsmfw.ids.policy.model.PolicyAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for mapping between CRPS API JSON format and {@link Policy} object.
 * <p>
 * This class handles the complete bidirectional conversion of all Policy data structures
 * including nested classes:
 * <ul>
 * <li>{@link Policy}</li>
 * <li>{@link PolicyAction}</li>
 * <li>{@link ADSCriteriaDetails}</li>
 * <li>{@link Criteria}</li>
 * </ul>
 * </p>
 * <p>
 * The mapper handles two JSON formats:
 * <ul>
 * <li>camelCase format (standard CRPS API format): displayName, policyActionId, typeId, etc.</li>
 * <li>snake_case format (alternative format): display_name, policy_action_id, etc.</li>
 * </ul>
 * </p>
 *
 * @see Policy
 * @see PolicyAction
 * @see ADSCriteriaDetails
 * @see Criteria
 */
public final class PolicyJsonMapper {

    private static final Logger LOGGER = Logger.getLogger(PolicyJsonMapper.class.getName());

    // camelCase field names (CRPS API format)
    private static final String KEY_ID = "id";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DEFAULT_POLICY = "defaultPolicy";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_POLICY_ACTION_ID = "policyActionId";
    private static final String KEY_POLICY_ACTION_META = "policyActionMeta";
    private static final String KEY_TYPE_ID = "typeId";
    private static final String KEY_POLICY_TYPE_ID = "policyTypeId";
    private static final String KEY_POLICY_TYPE_NAME = "policyTypeName";
    private static final String KEY_POLICY_TYPE_DISPLAY_NAME = "policyTypeDisplayName";
    private static final String KEY_ADS_CRITERIA_DETAILS = "adsCriteriaDetails";
    private static final String KEY_EVALUATION_CRITERIA = "evaluationCriteria";
    private static final String KEY_CREATED_TIME = "createdTime";
    private static final String KEY_CREATED_USER_ID = "createdUserId";
    private static final String KEY_LAST_MODIFIED_TIME = "lastModifiedTime";
    private static final String KEY_LAST_MODIFIED_USER_ID = "lastModifiedUserId";

    // PolicyAction field names
    private static final String KEY_ACTION_ID = "id";
    private static final String KEY_ACTION_NAME = "name";
    private static final String KEY_ACTION_DISPLAY_NAME = "displayName";
    private static final String KEY_HANDLER_CLASS = "handlerClass";

    // ADSCriteriaDetails field names
    private static final String KEY_CRITERIA_ID = "criteriaId";
    private static final String KEY_CRITERIA = "criteria";
    private static final String KEY_ADS_FW_CRITERIA_JSON_OBJECT = "adsFwCriteriaJsonObject";
    private static final String KEY_PROCESSING_ORDER = "processingOrder";

    // Criteria field names
    private static final String KEY_CRITERION = "criterion";
    private static final String KEY_CONNECTOR = "connector";
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";
    private static final String KEY_COMPARISON = "comparison";
    private static final String KEY_COMPARISON_STRING = "comparisonString";
    private static final String KEY_LEFT = "leftCriteria";
    private static final String KEY_RIGHT = "rightCriteria";

    // snake_case field names (alternative format)
    private static final String KEY_DISPLAY_NAME_ALT = "display_name";
    private static final String KEY_ENABLED_ALT = "is_enabled";
    private static final String KEY_POLICY_ACTION_ID_ALT = "policy_action_id";
    private static final String KEY_POLICY_ACTION_META_ALT = "policy_action";
    private static final String KEY_POLICY_TYPE_ID_ALT = "policy_type_id";
    private static final String KEY_POLICY_TYPE_NAME_ALT = "policy_type_name";
    private static final String KEY_POLICY_TYPE_DISPLAY_NAME_ALT = "policy_type_display_name";
    private static final String KEY_CREATED_TIME_ALT = "created_time";
    private static final String KEY_CREATED_USER_ID_ALT = "created_user_id";
    private static final String KEY_LAST_MODIFIED_TIME_ALT = "last_modified_time";
    private static final String KEY_LAST_MODIFIED_USER_ID_ALT = "last_modified_user_id";
    private static final String KEY_HANDLER_CLASS_ALT = "handler_class";

    /**
     * Checks if a non-null field exists in JSON with either camelCase or snake_case notation.
     * Returns the field name as JSON uses it, or null if not found.
     */
    private static String pick(JSONObject json, String primary, String alt) {
        // A key holding JSON null counts as absent, so a null camelCase value still lets the
        // snake_case key be used. When both are present, camelCase wins.
        if (json.has(primary) && !json.isNull(primary)) {
            return primary;
        }
        if (json.has(alt) && !json.isNull(alt)) {
            return alt;
        }
        return null;
    }

    private PolicyJsonMapper() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("Utility class should not be instantiated");
    }

    /**
     * Parses a CRPS API policy JSON object into a Policy object.
     * Supports both camelCase and snake_case JSON formats.
     * <p>
     * Expected JSON format (camelCase - standard):
     * <pre>
     * {
     *   "id": 2003,
     *   "displayName": "Confidential Data Protection",
     *   "description": "Prevent sharing of confidential documents",
     *   "enabled": true,
     *   "defaultPolicy": false,
     *   "priority": 1,
     *   "policyActionId": 4,
     *   "typeId": 0,
     *   "policyActionMeta": { ... },
     *   "adsCriteriaDetails": [ ... ],
     *   "evaluationCriteria": { ... }
     * }
     * </pre>
     * <p>
     * Also supports snake_case format:
     * <pre>
     * {
     *   "id": 2003,
     *   "display_name": "Confidential Data Protection",
     *   "is_enabled": true,
     *   "policy_action_id": 4,
     *   "policy_action": { ... }
     * }
     * </pre>
     *
     * @param json the JSON object representing a policy
     * @return a Policy object
     * @throws IllegalArgumentException if json is null
     * @throws RuntimeException         if parsing fails
     */
    public static Policy fromJson(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("JSON cannot be null");
        }

        try {
            Policy.Builder builder = Policy.builder();

            // Parse basic fields - handle both camelCase and snake_case
            if (json.has(KEY_ID)) {
                builder.id(json.getLong(KEY_ID));
            }

            // displayName
            String key = pick(json, KEY_DISPLAY_NAME, KEY_DISPLAY_NAME_ALT);
            if (key != null) {
                builder.displayName(json.getString(key));
            }

            if (json.has(KEY_DESCRIPTION)) {
                // optString maps JSON null to null and turns non-string values into their string
                // form.
                String desc = json.optString(KEY_DESCRIPTION, null);
                builder.description(desc);
            }

            // enabled / is_enabled
            key = pick(json, KEY_ENABLED, KEY_ENABLED_ALT);
            if (key != null) {
                // getBoolean also accepts the strings "true" and "false" in any case. Other values
                // throw and abort the parse.
                builder.isEnabled(json.getBoolean(key));
            }

            if (json.has(KEY_DEFAULT_POLICY)) {
                builder.isDefaultPolicy(json.getBoolean(KEY_DEFAULT_POLICY));
            }

            if (json.has(KEY_PRIORITY)) {
                builder.priority(json.getInt(KEY_PRIORITY));
            }

            // policyActionId / policy_action_id
            key = pick(json, KEY_POLICY_ACTION_ID, KEY_POLICY_ACTION_ID_ALT);
            if (key != null) {
                builder.policyActionId(json.getLong(key));
            }

            // policyTypeId / policy_type_id
            key = pick(json, KEY_POLICY_TYPE_ID, KEY_POLICY_TYPE_ID_ALT);
            if (key != null) {
                builder.policyTypeId(json.getLong(key));
            } else if (json.has(KEY_TYPE_ID)) {
                // Fall back to typeId if policyTypeId is not present
                builder.policyTypeId(json.getLong(KEY_TYPE_ID));
            }

            // policyTypeName / policy_type_name
            key = pick(json, KEY_POLICY_TYPE_NAME, KEY_POLICY_TYPE_NAME_ALT);
            if (key != null) {
                builder.policyTypeName(json.optString(key, null));
            }

            // policyTypeDisplayName / policy_type_display_name
            key = pick(json, KEY_POLICY_TYPE_DISPLAY_NAME, KEY_POLICY_TYPE_DISPLAY_NAME_ALT);
            if (key != null) {
                builder.policyTypeDisplayName(json.optString(key, null));
            }

            // createdTime / created_time
            key = pick(json, KEY_CREATED_TIME, KEY_CREATED_TIME_ALT);
            if (key != null) {
                builder.createdTime(json.getLong(key));
            }

            // createdUserId / created_user_id
            key = pick(json, KEY_CREATED_USER_ID, KEY_CREATED_USER_ID_ALT);
            if (key != null) {
                builder.createdUserId(json.getLong(key));
            }

            // lastModifiedTime / last_modified_time
            key = pick(json, KEY_LAST_MODIFIED_TIME, KEY_LAST_MODIFIED_TIME_ALT);
            if (key != null) {
                builder.lastModifiedTime(json.getLong(key));
            }

            // lastModifiedUserId / last_modified_user_id
            key = pick(json, KEY_LAST_MODIFIED_USER_ID, KEY_LAST_MODIFIED_USER_ID_ALT);
            if (key != null) {
                builder.lastModifiedUserId(json.getLong(key));
            }

            // Parse policyActionMeta / policy_action
            key = pick(json, KEY_POLICY_ACTION_META, KEY_POLICY_ACTION_META_ALT);
            if (key != null) {
                // The value must be a JSON object; anything else throws and the parse fails.
                JSONObject actionMeta = json.getJSONObject(key);
                PolicyAction policyAction = parsePolicyAction(actionMeta);
                builder.policyAction(policyAction);
            }

            // Parse adsCriteriaDetails array
            List<ADSCriteriaDetails> criteriaDetailsList = new ArrayList<>();
            if (json.has(KEY_ADS_CRITERIA_DETAILS) && !json.isNull(KEY_ADS_CRITERIA_DETAILS)) {
                JSONArray criteriaArray = json.getJSONArray(KEY_ADS_CRITERIA_DETAILS);
                for (int i = 0; i < criteriaArray.length(); i++) {
                    JSONObject criteriaDetailObj = criteriaArray.getJSONObject(i);
                    ADSCriteriaDetails criteriaDetails = parseADSCriteriaDetails(criteriaDetailObj);
                    criteriaDetailsList.add(criteriaDetails);
                }
            }
            builder.adsCriteriaDetails(criteriaDetailsList);

            // Build evaluationCriteria
            if (json.has(KEY_EVALUATION_CRITERIA) && !json.isNull(KEY_EVALUATION_CRITERIA)) {
                JSONObject evalCriteriaJson = json.getJSONObject(KEY_EVALUATION_CRITERIA);
                Criteria evaluationCriteria = parseCriteria(evalCriteriaJson);
                builder.evaluationCriteria(evaluationCriteria);
            } else if (!criteriaDetailsList.isEmpty()) {
                // Build evaluation criteria from adsCriteriaDetails
                Criteria evaluationCriteria = buildEvaluationCriteriaFromDetails(criteriaDetailsList);
                builder.evaluationCriteria(evaluationCriteria);
            }

            return builder.build();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to parse Policy from JSON", e);
            throw new RuntimeException("Failed to parse Policy from JSON", e);
        }
    }

    /**
     * Converts a Policy object to CRPS API JSON format.
     *
     * @param policy the Policy object to convert
     * @return a JSONObject representing the policy
     * @throws IllegalArgumentException if policy is null
     */
    public static JSONObject toJson(Policy policy) {
        if (policy == null) {
            throw new IllegalArgumentException("Policy cannot be null");
        }

        JSONObject json = new JSONObject();

        if (policy.getId() != null) {
            json.put(KEY_ID, policy.getId());
        }
        if (policy.getDisplayName() != null) {
            json.put(KEY_DISPLAY_NAME, policy.getDisplayName());
        }
        // A null description is written as "". A round trip through fromJson then yields "" rather
        // than null.
        json.put(KEY_DESCRIPTION, policy.getDescription() != null ? policy.getDescription() : "");
        if (policy.isEnabled() != null) {
            json.put(KEY_ENABLED, policy.isEnabled());
        }
        if (policy.isDefaultPolicy() != null) {
            json.put(KEY_DEFAULT_POLICY, policy.isDefaultPolicy());
        }
        if (policy.getPriority() != null) {
            json.put(KEY_PRIORITY, policy.getPriority());
        }
        if (policy.getPolicyActionId() != null) {
            json.put(KEY_POLICY_ACTION_ID, policy.getPolicyActionId());
        }
        if (policy.getPolicyTypeId() != null) {
            json.put(KEY_POLICY_TYPE_ID, policy.getPolicyTypeId());
        }
        if (policy.getPolicyTypeName() != null) {
            json.put(KEY_POLICY_TYPE_NAME, policy.getPolicyTypeName());
        }
        if (policy.getPolicyTypeDisplayName() != null) {
            json.put(KEY_POLICY_TYPE_DISPLAY_NAME, policy.getPolicyTypeDisplayName());
        }
        if (policy.getCreatedTime() != null) {
            json.put(KEY_CREATED_TIME, policy.getCreatedTime());
        }
        if (policy.getCreatedUserId() != null) {
            json.put(KEY_CREATED_USER_ID, policy.getCreatedUserId());
        }
        if (policy.getLastModifiedTime() != null) {
            json.put(KEY_LAST_MODIFIED_TIME, policy.getLastModifiedTime());
        }
        if (policy.getLastModifiedUserId() != null) {
            json.put(KEY_LAST_MODIFIED_USER_ID, policy.getLastModifiedUserId());
        }

        if (policy.getPolicyActionMeta() != null) {
            json.put(KEY_POLICY_ACTION_META, policyActionToJson(policy.getPolicyActionMeta()));
        }

        // adsCriteriaDetails - always include array (can be empty)
        JSONArray criteriaArray = new JSONArray();
        // getAdsCriteriaDetails() must not return null, because it is iterated without a check.
        for (ADSCriteriaDetails criteriaDetails : policy.getAdsCriteriaDetails()) {
            criteriaArray.put(adsCriteriaDetailsToJson(criteriaDetails));
        }
        json.put(KEY_ADS_CRITERIA_DETAILS, criteriaArray);

        if (policy.getEvaluationCriteria() != null) {
            json.put(KEY_EVALUATION_CRITERIA, criteriaToJson(policy.getEvaluationCriteria()));
        }

        return json;
    }

    /**
     * Parses a JSON object into a PolicyAction object.
     */
    private static PolicyAction parsePolicyAction(JSONObject json) {
        // Shares the snake_case key display_name with the policy level. The name field has no
        // snake_case alternative.
        String displayNameKey = pick(json, KEY_ACTION_DISPLAY_NAME, KEY_DISPLAY_NAME_ALT);
        String handlerKey = pick(json, KEY_HANDLER_CLASS, KEY_HANDLER_CLASS_ALT);

        return PolicyAction.builder()
                .policyActionId(json.has(KEY_ACTION_ID) ? json.getLong(KEY_ACTION_ID) : null)
                .name(json.optString(KEY_ACTION_NAME, null))
                .displayName(displayNameKey != null ? json.optString(displayNameKey, null) : null)
                .actionHandlerClass(handlerKey != null ? json.optString(handlerKey, null) : null)
                .build();
    }

    /**
     * Converts a PolicyAction object to JSON.
     */
    private static JSONObject policyActionToJson(PolicyAction action) {
        JSONObject json = new JSONObject();
        if (action.getId() != null) {
            json.put(KEY_ACTION_ID, action.getId());
        }
        if (action.getName() != null) {
            json.put(KEY_ACTION_NAME, action.getName());
        }
        if (action.getDisplayName() != null) {
            json.put(KEY_ACTION_DISPLAY_NAME, action.getDisplayName());
        }
        if (action.getHandlerClass() != null) {
            json.put(KEY_HANDLER_CLASS, action.getHandlerClass());
        }
        return json;
    }

    /**
     * Parses a JSON object into an ADSCriteriaDetails object.
     */
    private static ADSCriteriaDetails parseADSCriteriaDetails(JSONObject json) {
        ADSCriteriaDetails.Builder builder = ADSCriteriaDetails.builder();

        // A JSON null criteriaId or processingOrder throws here, because only presence is checked.
        if (json.has(KEY_CRITERIA_ID)) {
            builder.criteriaId(json.getLong(KEY_CRITERIA_ID));
        }
        if (json.has(KEY_PROCESSING_ORDER)) {
            builder.processingOrder(json.getInt(KEY_PROCESSING_ORDER));
        }
        if (json.has(KEY_CRITERIA) && !json.isNull(KEY_CRITERIA)) {
            JSONObject criteriaJson = json.getJSONObject(KEY_CRITERIA);
            Criteria criteria = parseCriteria(criteriaJson);
            builder.criteria(criteria);
        }

        return builder.build();
    }

    /**
     * Converts an ADSCriteriaDetails object to JSON.
     */
    private static JSONObject adsCriteriaDetailsToJson(ADSCriteriaDetails details) {
        JSONObject json = new JSONObject();
        if (details.getCriteriaId() != null) {
            json.put(KEY_CRITERIA_ID, details.getCriteriaId());
        }
        if (details.getProcessingOrder() != null) {
            json.put(KEY_PROCESSING_ORDER, details.getProcessingOrder());
        }
        if (details.getCriteria() != null) {
            json.put(KEY_CRITERIA, criteriaToJson(details.getCriteria()));
        }
        return json;
    }

    /**
     * Parses a JSON object into a Criteria object.
     * Handles the nested structure with criterion, leftCriteria, rightCriteria, and connector.
     */
    private static Criteria parseCriteria(JSONObject json) {
        if (json == null) {
            return null;
        }

        // Get connector - can be boolean (false for simple) or string (AND/OR for compound)
        Object connectorObj = json.has(KEY_CONNECTOR) ? json.get(KEY_CONNECTOR) : null;
        boolean isConnector = false;
        String connectorType = "AND";

        if (connectorObj instanceof String) {
            // Compound criteria with explicit connector type (AND/OR)
            isConnector = true;
            // Any string other than "OR" (ignoring case), including unknown values, is combined as
            // AND.
            connectorType = (String) connectorObj;
        } else if (connectorObj instanceof Boolean) {
            // false means simple criterion, true means compound
            isConnector = (Boolean) connectorObj;
        }

        // For compound criteria (connector is true or a connector type string)
        if (isConnector) {
            Criteria leftCriteria = null;
            Criteria rightCriteria = null;

            if (json.has(KEY_LEFT) && !json.isNull(KEY_LEFT)) {
                JSONObject leftJson = json.getJSONObject(KEY_LEFT);
                leftCriteria = parseCriteria(leftJson);
            }
            if (json.has(KEY_RIGHT) && !json.isNull(KEY_RIGHT)) {
                JSONObject rightJson = json.getJSONObject(KEY_RIGHT);
                rightCriteria = parseCriteria(rightJson);
            }

            // If only one side parses, that side is returned alone and the connector is dropped.
            // If neither side parses, the result is null, so an empty compound disappears from its
            // parent.
            if (leftCriteria != null && rightCriteria != null) {
                if ("OR".equalsIgnoreCase(connectorType)) {
                    return leftCriteria.or(rightCriteria);
                } else {
                    return leftCriteria.and(rightCriteria);
                }
            } else if (leftCriteria != null) {
                return leftCriteria;
            } else if (rightCriteria != null) {
                return rightCriteria;
            }
            return null;
        }

        // For simple criterion
        if (json.has(KEY_CRITERION) && !json.isNull(KEY_CRITERION)) {
            JSONObject criterionJson = json.getJSONObject(KEY_CRITERION);
            return parseCriterion(criterionJson);
        }

        return null;
    }

    /**
     * Parses a JSON object into a Criterion-based Criteria.
     */
    private static Criteria parseCriterion(JSONObject json) {
        String key = json.optString(KEY_KEY, null);

        // Get value - can be string, boolean, long, etc.
        Object value = json.opt(KEY_VALUE);

        // Normalize value: if it's an integer and comparison operator is a numeric comparison,
        // convert to long
        String comparisonString = json.optString(KEY_COMPARISON_STRING, "EQUALS");
        // Only the four ordering operators widen Integer to Long. For example, 5 with GREATER_THAN
        // becomes 5L, while 5 with EQUALS stays an Integer.
        if (value instanceof Integer && isNumericComparisonOperator(comparisonString)) {
            value = ((Integer) value).longValue();
        }

        // A missing key drops the criterion entirely. In a compound node, the other side then
        // stands alone.
        if (key == null) {
            return null;
        }

        // Use comparisonString (EQUALS, CONTAINS, etc.) instead of numeric comparison
        return new Criteria(key, value, comparisonString);
    }

    /**
     * Checks if the comparison operator is a numeric comparison operator.
     */
    private static boolean isNumericComparisonOperator(String comparisonString) {
        // Matching ignores case, so "greater_than" also counts. EQUALS and CONTAINS never trigger
        // widening.
        return "GREATER_THAN".equalsIgnoreCase(comparisonString)
                || "LESS_THAN".equalsIgnoreCase(comparisonString)
                || "GREATER_THAN_OR_EQUALS_TO".equalsIgnoreCase(comparisonString)
                || "LESS_THAN_OR_EQUALS_TO".equalsIgnoreCase(comparisonString);
    }

    /**
     * Converts a Criteria object to JSON.
     */
    private static JSONObject criteriaToJson(Criteria criteria) {
        JSONObject json = new JSONObject();

        // A null criteria gives an empty object, which parseCriteria reads back as null.
        if (criteria == null) {
            return json;
        }

        Criterion criterion = criteria.getCriterion();

        if (criterion != null) {
            // Simple criterion
            JSONObject criterionJson = new JSONObject();
            criterionJson.put(KEY_KEY, criterion.getKey());
            criterionJson.put(KEY_VALUE, (Object) criterion.getValue());
            criterionJson.put(KEY_COMPARISON, criterion.getComparison());
            criterionJson.put(KEY_COMPARISON_STRING, criterion.getComparisonString());
            json.put(KEY_CRITERION, criterionJson);
            // connector false marks a leaf, matching how parseCriteria tells simple nodes from
            // compound ones.
            json.put(KEY_CONNECTOR, false);
        } else {
            // Compound criteria
            String connectorType = criteria.getConnector() != null ? criteria.getConnector().name() : "AND";
            json.put(KEY_CONNECTOR, connectorType);

            if (criteria.getLeftCriteria() != null) {
                json.put(KEY_LEFT, criteriaToJson(criteria.getLeftCriteria()));
            }
            if (criteria.getRightCriteria() != null) {
                json.put(KEY_RIGHT, criteriaToJson(criteria.getRightCriteria()));
            }
        }

        return json;
    }

    /**
     * Builds evaluation criteria from ADSCriteriaDetails list.
     * Combines multiple criteria with AND logic.
     */
    private static Criteria buildEvaluationCriteriaFromDetails(List<ADSCriteriaDetails> criteriaDetailsList) {
        Criteria evaluationCriteria = null;

        // The fold is left-associative in list order, ((c1 AND c2) AND c3), and ignores
        // processingOrder. Details without criteria are skipped, and if all are skipped the result
        // is null.
        for (ADSCriteriaDetails details : criteriaDetailsList) {
            if (details.getCriteria() != null) {
                if (evaluationCriteria == null) {
                    evaluationCriteria = details.getCriteria();
                } else {
                    evaluationCriteria = evaluationCriteria.and(details.getCriteria());
                }
            }
        }

        return evaluationCriteria;
    }

    /**
     * Parses a JSONArray of policies into a List of Policy objects.
     *
     * @param jsonArray the JSONArray containing policy objects
     * @return List of Policy objects
     */
    public static List<Policy> fromJsonArray(JSONArray jsonArray) {
        // A null array yields an empty list. A single bad element aborts the whole call, and no
        // partial list is returned.
        List<Policy> policies = new ArrayList<>();
        if (jsonArray == null) {
            return policies;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // A non-object or null element throws JSONException here, unwrapped, before fromJson
            // is reached.
            JSONObject policyJson = jsonArray.getJSONObject(i);
            Policy policy = fromJson(policyJson);
            policies.add(policy);
        }
        return policies;
    }

    /**
     * Converts a List of Policy objects to a JSONArray.
     *
     * @param policies the List of Policy objects
     * @return JSONArray containing policy JSON objects
     */
    public static JSONArray toJsonArray(List<Policy> policies) {
        JSONArray jsonArray = new JSONArray();
        // A null list yields an empty array. A null element inside the list makes toJson throw
        // IllegalArgumentException.
        if (policies == null) {
            return jsonArray;
        }

        for (Policy policy : policies) {
            jsonArray.put(toJson(policy));
        }
        return jsonArray;
    }
}
