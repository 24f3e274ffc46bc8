package com.zoho.log360.casb.crps.proxy.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.manageengine.wsmfw.ids.policy.evaluation.PolicyEvaluator;
import com.manageengine.wsmfw.ids.policy.evaluation.algorithm.EvaluationAlgorithmType;
import com.manageengine.wsmfw.ids.policy.model.Policy;
import com.manageengine.wsmfw.ids.policy.model.PolicyAction;
import com.manageengine.wsmfw.ids.policy.model.PolicyEvaluationResult;
import com.zoho.log360.casb.crps.entities.GeoLocation;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;
import com.zoho.log360.casb.crps.proxy.mcp.auth.Gateway;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayRegistry;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpPolicyRegistry;
import com.zoho.log360.casb.crps.proxy.mcp.auth.PolicyParameter;
import com.zoho.log360.casb.crps.proxy.mcp.auth.PolicyRedaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Policy + DLP evaluation layer for the MCP path group.</b>
 *
 * <h3>Inputs</h3>
 *   audit     = the in-flight {@link McpAuditEvent} (carries gateway host + slug, client IP/UA, principal).
 *   serverId  = upstream MCP server, as the agent addressed it (e.g. "github").
 *   toolName  = local tool name on that server (e.g. "list_issues").
 *               The composed full name is "github_list_issues".
 *   args/response = JSON payload the scan step inspects.
 *
 * <h3>Access policies</h3>
 * The gateway's access policies are loaded by
 * {@link McpPolicyRegistry#resolve(java.util.List)}, filtered by principal,
 * evaluated via {@link PolicyEvaluator#evaluate}, and the matched action name
 * is mapped to an {@link Outcome}.
 *
 * <h3>Rule matching context</h3>
 * Rules can reference the {@code user}, {@code client}, {@code gateway},
 * {@code session}, {@code tool}, {@code args} and {@code response} namespaces,
 * plus the policy-parameter results bound under each parameter's key.
 *
 * <h3>DLP rules — MCP_DLP_*</h3>
 * <ul>
 *   <li>{@code MCP_DLP_REQUEST}  — fires on {@code tools/call} arguments before forwarding upstream.</li>
 *   <li>{@code MCP_DLP_RESPONSE} — fires on the upstream's {@code tools/call} result before returning
 *                                  to the caller. Same context map; {@code response} replaces {@code args}.</li>
 *   <li>{@code MCP_DLP_BOTH}     — same policy fires on both legs.</li>
 * </ul>
 * When {@link Outcome#REDACT} fires, the rewritten payload produced by the
 * action's execution is returned to the caller; if the action produced none,
 * the policy's own detection patterns are applied instead.
 *
 * <h3>Failure semantics</h3>
 * <ul>
 *   <li>No rules → {@link Outcome#NO_MATCH} (allow + forward).</li>
 *   <li>Evaluation throws → <b>fail CLOSED</b>. The request is denied with a
 *       JSON-RPC error, same as an explicit {@code block}/{@code deny} outcome.</li>
 * </ul>
 * Writes the matched rule's id and canonical {@link McpAuditEvent.PolicyOutcome}
 * into the audit event's {@code policyMatched} + {@code policyOutcome} fields.
 */
public final class MCPPolicyEvaluator {

    private MCPPolicyEvaluator() {}

    private static final Logger log = LoggerFactory.getLogger(MCPPolicyEvaluator.class);

    // DLP policy type names, matched against `policy.getPolicyTypeName()` below.
    static final String DLP_TYPE_REQUEST  = "MCP_DLP_REQUEST";
    static final String DLP_TYPE_RESPONSE = "MCP_DLP_RESPONSE";
    static final String DLP_TYPE_BOTH     = "MCP_DLP_BOTH";

    // Policy action names (PolicyAction.getName()) mapped onto Outcome.
    // Anything not in this set is treated as NO_MATCH.
    // Case-insensitive comparisons; canonical lower-case strings here.
    static final String ACTION_ALLOW        = "allow";
    static final String ACTION_DENY         = "deny";
    static final String ACTION_BLOCK        = "block";
    static final String ACTION_REDACT       = "redact";
    static final String ACTION_REDACT_ALLOW = "redact_allow";

    // ── Outcome states ────────────────────────────────────────────────────

    private enum Outcome { ALLOW, DENY, REDACT, NO_MATCH }
    /**
     * REQUEST is the tools/call arguments leg, and RESPONSE is the upstream result leg.
     */
    private enum DlpScope { REQUEST, RESPONSE }

    // ── Access gate ───────────────────────────────────────────────────────

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Shared by every no-match path. The record is immutable, so reusing the same instance is
     * harmless.
     */
    private static final Decision NO_MATCH_DECISION = new Decision(Outcome.NO_MATCH, null, null);

    /**
     * rewrittenPayload is non-null only for REDACT, and matchedPolicy is null only when no policy
     * matched.
     */
    private record Decision(Outcome outcome, Policy matchedPolicy, JsonNode rewrittenPayload) {}

    /**
     * Enforces the access rules attached to the request's gateway: evaluates
     * the gateway's access policies ({@link Gateway#accessPolicies}) via wsmfw
     * and throws {@link McpDispatchException} (-32002) when no gateway resolves,
     * when a country-scoped policy can't verify the request-origin country,
     * when the matched action is {@code deny}/{@code block}, or when the
     * evaluation itself fails.
     *
     * <p>Side effects on {@code audit} when a policy matched:
     * {@code policyDecisionId} (UUID), {@code policyMatched} (winning rule's id),
     * {@code policyOutcome}.
     */
    public static void gateToolsCall(McpAuditEvent audit, String sessionId,
                                          String serverId, String toolName,
                                          JsonNode arguments) {
        Gateway gw = gatewayFor(audit);
        if (gw == null) {
            // No gateway resolved → no loaded rule bundle. Deny.
            throw new McpDispatchException(-32002,
                "Access denied: no gateway resolved for this request");
        }
        List<Policy> policies = filterByPrincipal(
            McpPolicyRegistry.resolve(gw.accessPolicies()), gw, audit);
        // This runs before evaluation, so a COUNTRY parameter never gets to evaluate a null
        // country and possibly let the call through. No policy is attributed on this path because
        // nothing was evaluated.
        if (countryRequiredButUnresolved(policies, audit)) {
            // Fail-closed GEO gate: some policy matches on a COUNTRY parameter
            // but the request-origin country couldn't be resolved.
            // Unverifiable origin → deny, not allow.
            if (audit != null) audit.setOutcome(McpAuditEvent.Outcome.DENIED);
            throw new McpDispatchException(-32002,
                "Access denied: request-origin country could not be verified");
        }
        Decision d = evaluateAccess(policies, audit, serverId, toolName, arguments);
        // Attribution happens before the deny is thrown, so a rejected call still records the
        // winning rule and its outcome.
        applyAuditAttribution(audit, d);
        // Only a deny/block verdict rejects the call here.
        if (d.outcome == Outcome.DENY) {
            throw new McpDispatchException(-32002,
                "Access denied by policy: " + nameOf(d.matchedPolicy));
        }
    }

    /**
     * True iff some matching access policy carries a {@link PolicyParameter.Type#COUNTRY}
     * parameter but the request-origin country is unresolved — the unverifiable
     * origin the fail-CLOSED branch of {@link #gateToolsCall} denies on. False
     * when no policy is geo-scoped, or when the country resolved (then the
     * policy simply allows/denies as it decides on the value).
     *
     * <p>The country under test is the {@link GeoLocation} recorded on the
     * caller's MCP session, read via {@link #sessionGeo}.
     */
    private static boolean countryRequiredButUnresolved(List<Policy> policies, McpAuditEvent audit) {
        if (policies == null || policies.isEmpty()) return false;
        GeoLocation geo = sessionGeo(audit == null ? null : audit.getSessionId());
        boolean countryKnown = geo != null
            && geo.countryCode() != null && !geo.countryCode().isEmpty();
        // Parameters are only resolved when the country is missing, so the usual path skips that
        // lookup.
        if (countryKnown) return false;   // resolved → policies decide on the value
        List<PolicyParameter> params = McpPolicyRegistry.resolveParams(policies);
        if (params == null) return false;
        for (PolicyParameter p : params) {
            // Any COUNTRY parameter on any principal-filtered policy is enough to deny, even one
            // whose other conditions would not have matched this call.
            if (p != null && p.type() == PolicyParameter.Type.COUNTRY) return true;
        }
        return false;
    }

    // ── DLP (request + response) ──────────────────────────────────────────

    /**
     * DLP request-leg scan. Loads DLP_REQUEST + DLP_BOTH rules, evaluates
     * against the args payload.
     *
     * <p>On {@link Outcome#REDACT}: returns the rewritten args object and the
     * caller forwards it upstream. On DENY: throws
     * {@link McpDispatchException} with a DLP-prefixed message.
     *
     * @return the payload to forward upstream — either the original (allow/no-match)
     *         or a redacted variant.
     */
    public static JsonNode scanToolsCallRequest(McpAuditEvent audit, String sessionId,
                                                      String serverId, String toolName,
                                                      JsonNode arguments) {
        Gateway gw = gatewayFor(audit);
        // Unlike the access gate, a missing gateway skips DLP and forwards the arguments
        // unchanged.
        if (gw == null) return arguments;     // no gateway → pass through
        Decision d = evaluateDlp(
            filterByPrincipal(McpPolicyRegistry.resolve(gw.dlpPolicies()), gw, audit),
            DlpScope.REQUEST, audit, serverId, toolName, arguments);
        applyAuditAttribution(audit, d);
        // Runs after attribution and receives the original arguments, so raw retention can keep
        // the unredacted form.
        captureRedaction(audit, d, arguments, DlpScope.REQUEST);
        return applyDlpDecision(d, arguments, "Request");
    }

    /**
     * DLP response-leg scan, applied to the upstream's result before the
     * caller sees it. Loads DLP_RESPONSE + DLP_BOTH rules, evaluates against
     * the response payload. Same REDACT / DENY handling as the request leg.
     *
     * <p>A matched policy on this leg overwrites the audit row's
     * {@code policyMatched} / {@code policyOutcome}.
     */
    public static JsonNode scanToolsCallResponse(McpAuditEvent audit, String sessionId,
                                                       String serverId, String toolName,
                                                       JsonNode result) {
        Gateway gw = gatewayFor(audit);
        if (gw == null) return result;
        Decision d = evaluateDlp(
            filterByPrincipal(McpPolicyRegistry.resolve(gw.dlpPolicies()), gw, audit),
            DlpScope.RESPONSE, audit, serverId, toolName, result);
        applyAuditAttribution(audit, d);
        captureRedaction(audit, d, result, DlpScope.RESPONSE);
        return applyDlpDecision(d, result, "Response");
    }

    // ── Tool-discovery filter — tools/list group ─────

    /**
     * Build the list for {@code tools/list} from the request's gateway by
     * walking {@link Gateway#servers()} and emitting each tool as
     * {@code {name, description?, inputSchema?}}. Tools without a name are
     * skipped (defensive against a malformed inventory).
     *
     * <p>No policies are consulted here.
     */
    public static ArrayNode filterToolsList(McpAuditEvent audit, String sessionId) {
        // Never null. With no gateway or no servers, the caller gets an empty tools array.
        ArrayNode out = JSON.createArrayNode();
        Gateway gw = gatewayFor(audit);
        if (gw == null || gw.servers() == null) return out;
        for (Gateway.Server server : gw.servers()) {
            if (server == null || server.tools() == null) continue;
            for (Gateway.Tool tool : server.tools()) {
                if (tool == null || tool.name() == null) continue;
                ObjectNode node = JSON.createObjectNode();
                node.put("name", tool.name());
                if (tool.description() != null) node.put("description", tool.description());
                // Jackson's set shares the inventory's schema node rather than copying it.
                if (tool.inputSchema() != null) node.set("inputSchema", tool.inputSchema());
                out.add(node);
            }
        }
        return out;
    }

    // ── Audit attribution ─────────────────────────────────────────────────

    /**
     * Records the policy decision into the audit event. A fresh
     * {@code policyDecisionId} is assigned on the first attributing call;
     * subsequent attributions for the same event share the id. No-op when
     * {@code audit} or {@code outcome} is null.
     *
     * @param matchedRuleId the id of the {@link Policy} that produced this
     *        decision, formatted as a string.
     */
    public static void recordDecision(McpAuditEvent audit, String matchedRuleId,
                                          McpAuditEvent.PolicyOutcome outcome) {
        if (audit == null || outcome == null) return;
        // The id is set once per event. A later DLP leg reuses the id from the access leg, while
        // the matched rule and outcome are overwritten by each attributing call.
        if (audit.getPolicyDecisionId() == null) {
            audit.setPolicyDecisionId(UUID.randomUUID().toString());
        }
        audit.setPolicyMatched(matchedRuleId);
        audit.setPolicyOutcome(outcome);
    }

    // ── internals ─────────────────────────────────────────────────────────

    /**
     * Evaluates the access-policy bundle via wsmfw
     * ({@code FIRST_MATCH_WITH_EXECUTION}) and maps the matched policy's action
     * to a {@link Decision}.
     */
    private static Decision evaluateAccess(List<Policy> policies, McpAuditEvent audit,
                                                 String serverId, String toolName, JsonNode args) {
        if (policies == null || policies.isEmpty()) return NO_MATCH_DECISION;
        JSONObject ctx = buildContext(audit, serverId, toolName, args, /*response*/ null);
        // No input/output text is supplied to the parameters on the access leg.
        injectParamContext(ctx, McpPolicyRegistry.resolveParams(policies), audit,
            serverId, toolName, /*inputText*/ null, /*outputText*/ null);
        PolicyEvaluationResult result = safeEvaluate(policies, ctx,
            EvaluationAlgorithmType.FIRST_MATCH_WITH_EXECUTION);
        return mapResult(result);
    }

    /**
     * Evaluates each policy parameter against the call's
     * {@link PolicyParameter.MatchContext} and puts the boolean result into the
     * evaluation context under the parameter's key, so a policy condition can
     * reference it directly. A parameter whose evaluation throws is bound to
     * {@code false}.
     */
    private static void injectParamContext(JSONObject ctx, List<PolicyParameter> params,
                                                 McpAuditEvent audit, String serverSlug,
                                                 String localToolName,
                                                 String inputText, String outputText) {
        if (params == null || params.isEmpty()) return;
        // Client IP comes from the audit row.
        String clientIp = audit == null ? null : audit.getClientIp();
        // Resolve the server id + tool id/type for this call. A tool matches when
        // its name equals either "<prefix>_<localToolName>" or localToolName.
        // Left null when no gateway/server/tool resolves.
        String calledServerId = null, calledToolId = null, calledToolType = null;
        Gateway gw = gatewayFor(audit);
        if (gw != null && gw.servers() != null && serverSlug != null) {
            Gateway.Server s = pickServer(gw, serverSlug);
            if (s != null) {
                calledServerId = s.id();
                if (s.tools() != null && localToolName != null) {
                    // Tools may be listed under either the prefixed name or the local name, so
                    // both forms are tried.
                    String namespaced = s.prefix() + "_" + localToolName;
                    for (Gateway.Tool t : s.tools()) {
                        // The first tool in inventory order that matches either the namespaced or
                        // the bare name wins. Its id and type feed the MatchContext.
                        if (t != null && (namespaced.equals(t.name()) || localToolName.equals(t.name()))) {
                            calledToolId = t.id();
                            calledToolType = t.type();
                            break;
                        }
                    }
                }
            }
        }
        // Attributes of the call's subject, keyed by the principal id.
        // Empty when there's no gateway.
        Map<String, String> userAttributes = gw == null
            ? Map.of()
            : gw.attributesFor(audit == null ? null : audit.getPrincipalId());
        // Request-origin country from the session's {@link GeoLocation}
        // (see {@link #sessionGeo}); null when unresolved.
        GeoLocation geo = sessionGeo(audit == null ? null : audit.getSessionId());
        String country = geo == null ? null : geo.countryCode();
        PolicyParameter.MatchContext input = new PolicyParameter.MatchContext(
            clientIp, java.time.LocalDateTime.now(), calledServerId, calledToolId,
            calledToolType, inputText, outputText, userAttributes, country);
        for (PolicyParameter p : params) {
            try {
                // Parameter results go into the same top-level object that buildContext filled. A
                // parameter key equal to a namespace such as "args" or "user" replaces that
                // namespace.
                ctx.put(p.key(), p.matches(input));
            } catch (Exception e) {
                // A failing parameter evaluates false rather than aborting the
                // entire request evaluation.
                log.warn("Policy parameter '{}' evaluation failed; treating as false: {}",
                    p.key(), e.getMessage());
                ctx.put(p.key(), false);
            }
        }
    }

    /**
     * Runs the DLP bundle for one leg and returns a Decision. A REDACT always leaves this method
     * with a rewritten payload; otherwise it comes back as ALLOW.
     */
    private static Decision evaluateDlp(List<Policy> dlpPolicies, DlpScope scope,
                                             McpAuditEvent audit, String serverId, String toolName,
                                             JsonNode payload) {
        if (dlpPolicies == null || dlpPolicies.isEmpty()) return NO_MATCH_DECISION;
        // Principal filtering has already run. This step keeps only the leg's own type plus
        // MCP_DLP_BOTH, and an empty result short-circuits before any context is built.
        List<Policy> applicable = filterByScope(dlpPolicies, scope);
        if (applicable.isEmpty()) return NO_MATCH_DECISION;
        // Build the context with the payload bound to the matching namespace.
        JSONObject ctx = (scope == DlpScope.REQUEST)
            ? buildContext(audit, serverId, toolName, payload, /*response*/ null)
            : buildContext(audit, serverId, toolName, /*args*/ null, payload);
        // Parameters evaluate INPUT/OUTPUT against distinct strings: on the
        // request leg INPUT is the call args, OUTPUT is empty; on the response
        // leg INPUT is empty, OUTPUT is the response. No cross-direction bleed.
        String payloadText = payload == null ? null : payload.toString();
        String inputText = (scope == DlpScope.REQUEST) ? payloadText : null;
        String outputText = (scope == DlpScope.RESPONSE) ? payloadText : null;
        injectParamContext(ctx, McpPolicyRegistry.resolveParams(applicable), audit,
            serverId, toolName, inputText, outputText);
        // DLP uses ALL_MATCH_WITH_EXECUTION while the access leg uses FIRST_MATCH_WITH_EXECUTION.
        // The matched policy and its action still decide the single Outcome through mapResult.
        PolicyEvaluationResult result = safeEvaluate(applicable, ctx,
            EvaluationAlgorithmType.ALL_MATCH_WITH_EXECUTION);
        Decision decision = mapResult(result);
        // The matched policy's REDACT action emitted no rewritten payload. Do
        // the redaction here from the policy's own DETECTION parameters — but
        // only if the policy's redaction rewrites this leg. Otherwise pass the
        // payload through untouched.
        if (decision.outcome == Outcome.REDACT && decision.rewrittenPayload == null) {
            PolicyRedaction red = McpPolicyRegistry.redactionFor(decision.matchedPolicy);
            // The argument is true on the request leg and false on the response leg. A policy that
            // does not rewrite this leg forwards the payload untouched as ALLOW.
            if (red.rewrites(scope == DlpScope.REQUEST)) {
                JsonNode redacted = redactMatches(decision.matchedPolicy, payload, scope, red.text());
                if (redacted != null) {
                    decision = new Decision(decision.outcome, decision.matchedPolicy, redacted);
                } else {
                    // Nothing concrete to scrub on this leg. Pass the payload
                    // through untouched; the matched policy is still attributed.
                    log.warn("Policy '{}' (id={}) matched as REDACT but nothing could be redacted in the {} payload; "
                            + "passing it through unchanged.",
                        nameOf(decision.matchedPolicy), idOf(decision.matchedPolicy), scope);
                    // Collapse REDACT → ALLOW: the call flows through unchanged,
                    // so ALLOW is the accurate classification; rewrittenPayload
                    // stays null so applyDlpDecision passes the payload through.
                    return new Decision(Outcome.ALLOW, decision.matchedPolicy, null);
                }
            } else {
                // Policy does not redact on this side. Forward untouched as ALLOW.
                log.debug("Policy '{}' does not redact the {} side; leaving the payload unchanged",
                    nameOf(decision.matchedPolicy), scope);
                return new Decision(Outcome.ALLOW, decision.matchedPolicy, null);
            }
        }
        return decision;
    }

    /**
     * {@code true} when the detection parameter's direction includes this DLP
     * leg ({@link DlpScope}) — {@code BOTH} on either leg, else {@code INPUT}
     * for the request leg and {@code OUTPUT} for the response leg. A
     * {@code null} direction matches neither leg.
     */
    private static boolean inScope(String detectionScope, DlpScope scope) {
        // Direction names are compared case-sensitively. "both" or "input" in lower case would
        // match no leg.
        if ("BOTH".equals(detectionScope)) return true;
        return scope == DlpScope.REQUEST ? "INPUT".equals(detectionScope) : "OUTPUT".equals(detectionScope);
    }

    /**
     * Redacts the payload on this leg using the policy's DETECTION parameters,
     * but only the ones whose direction covers the leg being scanned.
     *
     * <p>Every match of those patterns across all string leaves is replaced by
     * {@code configuredText}, or {@code [REDACTED]} when that is null or empty.
     * Pure regex on fixed patterns. Returns the new payload, or {@code null} if
     * no parameter has a pattern for this leg or nothing changed.
     */
    private static JsonNode redactMatches(Policy matched, JsonNode payload, DlpScope scope, String configuredText) {
        if (matched == null || payload == null) return null;
        ArrayList<java.util.regex.Pattern> patterns = new ArrayList<>();
        for (PolicyParameter p : McpPolicyRegistry.resolveParams(List.of(matched))) {
            // DETECTION parameter, scoped to THIS leg.
            if (p != null && p.type() == PolicyParameter.Type.DETECTION
                    && p.detectionPatterns() != null
                    && inScope(p.detectionScope(), scope)) {
                patterns.addAll(p.detectionPatterns());
            }
        }
        if (patterns.isEmpty()) {
            log.debug("Policy '{}' has no {} detection patterns to redact with", nameOf(matched), scope);
            return null;   // no detection pattern for this leg → no redaction
        }
        // Quoting makes the configured text literal in replaceAll. Without it a text such as "$1"
        // would be read as a group reference, and a stray "\" or "$" could make the replacement
        // throw.
        String replacement = Matcher.quoteReplacement(
            (configuredText != null && !configuredText.isEmpty())
                ? configuredText : DEFAULT_REDACTION);
        JsonNode redacted = redactNode(payload, patterns, replacement);
        // redactNode hands back the very same text node when a leaf is unchanged, so an untouched
        // payload equals the input. Null here tells evaluateDlp to collapse REDACT into ALLOW.
        return redacted.equals(payload) ? null : redacted;
    }

    /**
     * Returns a copy of {@code node} with every pattern match replaced by
     * {@code replacement}, walking all string leaves. Arrays/objects are walked
     * recursively; non-text leaves are returned as-is. Unchanged text leaves
     * are returned as-is, so the result {@code equals} the input when nothing
     * matched.
     */
    private static JsonNode redactNode(JsonNode node, List<java.util.regex.Pattern> patterns,
                                                String replacement) {
        if (node == null) return null;
        if (node.isTextual()) {
            String t = node.textValue();
            String r = t;
            for (java.util.regex.Pattern p : patterns) {
                // Patterns run in list order, each on the output of the one before. A later
                // pattern can therefore match inside replacement text inserted by an earlier one.
                if (p != null) r = p.matcher(r).replaceAll(replacement);
            }
            return r.equals(t) ? node : TextNode.valueOf(r);
        } else if (node.isObject()) {
            // A fresh container is built at each level, so the caller's payload is never mutated.
            // captureRedaction relies on this when it stores the original as the raw copy.
            ObjectNode copy = JSON.createObjectNode();
            node.fields().forEachRemaining(
                e -> copy.set(e.getKey(), redactNode(e.getValue(), patterns, replacement)));
            return copy;
        } else if (node.isArray()) {
            ArrayNode copy = JSON.createArrayNode();
            // Element order is preserved, and elements that are not text are carried over as they
            // are.
            node.forEach(e -> copy.add(redactNode(e, patterns, replacement)));
            return copy;
        }
        return node;   // other leaves are never redacted
    }

    private static final String DEFAULT_REDACTION = "[REDACTED]";

    /**
     * Per-policy principal scoping, applied before the engine: a policy
     * survives the filter when either <em>no</em> scope is configured for it
     * ({@link Gateway#principalsFor(String)} returns null), OR the scope set
     * includes the caller's principal id.
     *
     * <p>Skipping a policy here is logged at debug level only. A null
     * principal matches only unscoped policies.
     */
    private static List<Policy> filterByPrincipal(List<Policy> policies, Gateway gw,
                                                        McpAuditEvent audit) {
        if (policies == null || policies.isEmpty() || gw == null) return policies;
        String subjectId = subjectIdOf(audit);
        ArrayList<Policy> out = new ArrayList<>(policies.size());
        for (Policy p : policies) {
            if (p == null) continue;
            // A policy without an id is looked up with a null id. Whatever the gateway returns for
            // null then decides the policy's scope.
            List<String> scopedTo = gw.principalsFor(idOf(p));
            if (scopedTo == null) {            // org-wide — every caller
                out.add(p); continue;
            }
            // A null subject never satisfies a scoped policy. Only policies with a null scope list
            // reach an anonymous caller.
            if (subjectId != null && scopedTo.contains(subjectId)) {
                out.add(p); continue;
            }
            log.debug("Policy '{}' is scoped to {} principal(s) and does not include caller '{}'; skipping",
                nameOf(p), scopedTo.size(), subjectId);
        }
        return out;
    }

    /**
     * The caller's identity for the principal-scope check, read from the audit
     * event's principal id via {@link McpAuditEvent#getPrincipalId()}.
     * {@code null} for an anonymous caller, which matches only unscoped
     * policies.
     */
    private static String subjectIdOf(McpAuditEvent audit) {
        return audit == null ? null : audit.getPrincipalId();
    }

    // ── selectors ─────────────────────────────────────────────────────────

    private static List<Policy> filterByScope(List<Policy> policies, DlpScope scope) {
        String direct = (scope == DlpScope.REQUEST) ? DLP_TYPE_REQUEST : DLP_TYPE_RESPONSE;
        return policies.stream()
            .filter(Objects::nonNull)
            .filter(p -> {
                String t = p.getPolicyTypeName();
                return direct.equals(t) || DLP_TYPE_BOTH.equals(t);
            })
            .toList();
    }

    // ── context ───────────────────────────────────────────────────────────

    /**
     * Builds the {@link JSONObject} the policy evaluator consumes.
     * Top-level namespaces:
     * <ul>
     *   <li>{@code user} — principal of the caller (sub/iss/tokenType)</li>
     *   <li>{@code client} — IP/UA plus, when the session has a geo location,
     *       country/timezone/reputation/categories</li>
     *   <li>{@code gateway} — host + slug</li>
     *   <li>{@code session} — the MCP session id</li>
     *   <li>{@code tool}   — namespace, name and {@code <namespace>_<name>} full name</li>
     *   <li>{@code args} / {@code response} — only one is set per leg; the other
     *       is omitted so rules can distinguish leg structurally.</li>
     * </ul>
     */
    private static JSONObject buildContext(McpAuditEvent audit, String serverId, String toolName,
                                                 JsonNode args, JsonNode response) {
        JSONObject ctx = new JSONObject();
        if (audit != null) {
            ctx.put("user", new JSONObject()
                .put("sub", nullSafe(audit.getPrincipalSub()))
                .put("iss", nullSafe(audit.getPrincipalIss()))
                .put("tokenType",
                     audit.getTokenType() == null ? JSONObject.NULL : audit.getTokenType().wire()));
            JSONObject client = new JSONObject()
                .put("ip", nullSafe(audit.getClientIp()))
                .put("userAgent", nullSafe(audit.getUserAgent()));
            // Geo is read from the session {@link GeoLocation} so `client.country` /
            // `client.timezone` / etc are addressable as plain dot-paths.
            GeoLocation geo = sessionGeo(audit.getSessionId());
            if (geo != null) {
                client
                    .put("country", nullSafe(geo.countryCode()))
                    .put("timezone", nullSafe(geo.timezone()))
                    .put("reputation", geo.ipAddrRep())
                    .put("categories", nullSafe(geo.ipCategories()));
            }
            ctx.put("client", client);
            ctx.put("gateway", new JSONObject()
                .put("host", nullSafe(audit.getGatewayHost()))
                .put("slug", nullSafe(audit.getGatewaySlug())));
            // Exposes the MCP session id to policy conditions.
            ctx.put("session", new JSONObject().put("id", nullSafe(audit.getSessionId())));
        }
        // tool namespace + leaf: let rules reference either form.
        ctx.put("tool", new JSONObject()
            .put("namespace", nullSafe(serverId))
            .put("name", nullSafe(toolName))
            .put("fullName", (serverId == null || toolName == null) ? JSONObject.NULL : (serverId + "_" + toolName)));
        // toOrgJson may return a plain string for a scalar or array payload. In that case rule
        // paths under args or response do not resolve.
        if (args != null)     ctx.put("args",     toOrgJson(args));
        if (response != null) ctx.put("response", toOrgJson(response));
        return ctx;
    }

    // ── wsmfw result mapping ──────────────────────────────────────────────

    /**
     * Maps a wsmfw {@link PolicyEvaluationResult} to a {@link Decision}. The
     * result exposes the matched {@link Policy} + its
     * {@code policyActionMeta.name}; we map on the action name. For REDACT we
     * capture the executed response (the rewritten payload the action produced)
     * and return it on {@link Decision#rewrittenPayload}; every other verdict
     * leaves it {@code null}.
     *
     * <p>Anything other than {@code matched=true} with a matched policy is
     * {@link Outcome#NO_MATCH}.
     */
    private static Decision mapResult(PolicyEvaluationResult result) {
        if (result == null || !result.isMatched()) return NO_MATCH_DECISION;
        Policy matched = result.getMatchedPolicy();
        if (matched == null) return NO_MATCH_DECISION;
        PolicyAction actionMeta = matched.getPolicyActionMeta();
        String actionName = (actionMeta == null) ? null : actionMeta.getName();
        Outcome outcome = parseOutcome(actionName);
        // Only a REDACT carries a rewritten payload. A null here sends evaluateDlp to the policy's
        // detection patterns instead.
        JsonNode rewritten = (outcome == Outcome.REDACT) ? extractRewrittenPayload(result) : null;
        return new Decision(outcome, matched, rewritten);
    }

    // Maps the action name case-insensitively: allow → ALLOW, deny/block → DENY,
    // redact/redact_allow → REDACT; a null or unknown name → NO_MATCH.
    private static Outcome parseOutcome(String actionName) {
        if (actionName == null) return Outcome.NO_MATCH;
        // After lower-casing, "Deny" and "BLOCK" both map to DENY.
        return switch (actionName.toLowerCase()) {
            case ACTION_ALLOW -> Outcome.ALLOW;
            case ACTION_DENY, ACTION_BLOCK -> Outcome.DENY;
            case ACTION_REDACT, ACTION_REDACT_ALLOW -> Outcome.REDACT;
            default -> {
                log.warn("Unknown policy action name '{}'; treating as NO_MATCH", actionName);
                yield Outcome.NO_MATCH;
            }
        };
    }

    /**
     * For REDACT outcomes — extracts the rewritten payload from the executed
     * action response of the last
     * {@link PolicyEvaluationResult.PolicyExecutionContext} and converts it to
     * a Jackson {@link JsonNode} so the rest of the pipeline stays on Jackson
     * types.
     *
     * <p>Returns {@code null} when there is no execution context or no
     * executed response; {@code evaluateDlp} then falls back to the policy's
     * detection patterns.
     */
    private static JsonNode extractRewrittenPayload(PolicyEvaluationResult result) {
        List<PolicyEvaluationResult.PolicyExecutionContext> contexts = result.getPolicyExecutionContexts();
        if (contexts == null || contexts.isEmpty()) return null;
        // Under ALL_MATCH_WITH_EXECUTION several actions can execute. Only the last execution
        // context's response is taken as the rewritten payload.
        PolicyEvaluationResult.PolicyExecutionContext last = contexts.get(contexts.size() - 1);
        JSONObject resp = last.getExecutedActionResponse();
        if (resp == null) return null;
        return toJacksonJson(resp);
    }

    /**
     * Matches by {@code Server.prefix} first, falling back to the first server
     * whose {@code Server.id} matches. Returns {@code null} when none matches.
     */
    private static Gateway.Server pickServer(Gateway gw, String token) {
        if (gw == null || gw.servers() == null || token == null) return null;
        Gateway.Server byId = null;
        for (Gateway.Server s : gw.servers()) {
            if (s == null) continue;
            // A prefix match returns at once, while an id match is only remembered. So with
            // servers [A(id="x"), B(prefix="x")], token "x" picks B.
            if (token.equals(s.prefix())) return s;
            if (byId == null && token.equals(s.id())) byId = s;
        }
        return byId;
    }

    /**
     * Resolves the request's gateway from {@link McpAuditEvent#getGatewaySlug}
     * via the {@link McpGatewayRegistry}.
     *
     * <p>Returns {@code null} when the audit carries no resolvable slug; callers
     * treat null as "pass through" for DLP legs and "deny" for the access leg.
     */
    private static Gateway gatewayFor(McpAuditEvent audit) {
        if (audit == null || audit.getGatewaySlug() == null) return null;
        return McpGatewayRegistry.forSlug(audit.getGatewaySlug()).orElse(null);
    }

    /**
     * Records the matched policy (if any) and its outcome on the audit event,
     * before a deny is thrown.
     */
    private static void applyAuditAttribution(McpAuditEvent audit, Decision d) {
        // When nothing matched there is no attribution at all. A policy whose action name is
        // unknown still has a matched policy, so it is recorded with outcome NONE.
        if (d.matchedPolicy != null) {
            recordDecision(audit, idOf(d.matchedPolicy), toPolicyOutcome(d.outcome));
        }
    }

    /**
     * Captures the per-leg rewritten payload onto the audit row so operators can
     * see exactly what a REDACT rewrote. Only a REDACT with a rewritten payload
     * is captured — a pass-through leaves the row untouched.
     */
    private static void captureRedaction(McpAuditEvent audit, Decision d,
                                               JsonNode original, DlpScope scope) {
        if (audit == null || d == null || d.outcome != Outcome.REDACT) return;
        if (d.rewrittenPayload == null) return;
        // The retention flag is read on every call, so a change to the properties takes effect on
        // the next redaction.
        boolean retainRaw = com.zoho.log360.casb.crps.controller.mcp
            .SecureAIControllerProps.props().auditRetainRawOnRedact();
        if (scope == DlpScope.REQUEST) {
            // The request leg rewrote tools/call.params.arguments. When raw
            // retention is on, the original arguments are kept on rawArguments,
            // leaving `arguments` redacted.
            audit.setArguments(d.rewrittenPayload.toString());
            if (retainRaw && original != null) {
                audit.setRawArguments(original.toString());
            } else {
                // Sanitize requestBody too, since it carries the raw args.
                // Splice the redacted arguments into a copy; drop the body
                // entirely if we can't confidently redact it.
                audit.setRequestBody(sanitizeRequestBody(audit.getRequestBody(), d.rewrittenPayload));
            }
        } else if (retainRaw && original != null) { // RESPONSE: raw clear on rawResponseBody
            audit.setRawResponseBody(original.toString());
        }
    }

    /**
     * Returns a redaction-safe copy of the caller-supplied {@code requestBody}:
     * {@code params.arguments} is replaced with the redacted payload,
     * everything else kept. Fails CLOSED: an unparseable body, or one without
     * {@code params.arguments}, yields an empty string rather than risk leaking
     * raw arguments. A null or empty body is returned as-is.
     */
    private static String sanitizeRequestBody(String rawBody, JsonNode redactedArgs) {
        // Nothing is parsed for a null or empty body, and it is returned unchanged.
        if (rawBody == null || rawBody.isEmpty()) return rawBody; // nothing to leak
        try {
            JsonNode root = JSON.readTree(rawBody);
            JsonNode params = root.get("params");
            // A body whose params is not an object, or that has no arguments field, yields ""
            // rather than the raw body.
            if (!(params instanceof ObjectNode p) || !p.has("arguments")) return "";
            p.set("arguments", redactedArgs);
            return root.toString();
        } catch (Exception e) {
            log.debug("Could not sanitize requestBody for redaction; dropping it to avoid leaking raw args", e);
            return "";
        }
    }

    /**
     * Translates a {@link Decision} from the DLP path into one of:
     * <ul>
     *   <li>the original payload (ALLOW / NO_MATCH),</li>
     *   <li>the redacted payload (REDACT — caller forwards it),</li>
     *   <li>throws on DENY — strict deny semantics matching the access path.</li>
     * </ul>
     */
    private static JsonNode applyDlpDecision(Decision d, JsonNode original, String direction) {
        return switch (d.outcome) {
            case ALLOW, NO_MATCH -> original;
            // evaluateDlp only lets REDACT through with a payload, so the fallback to the original
            // is not reached from the scan methods.
            case REDACT -> d.rewrittenPayload != null ? d.rewrittenPayload : original;
            case DENY -> throw new McpDispatchException(-32002,
                direction + " blocked by DLP policy: " + nameOf(d.matchedPolicy));
        };
    }

    /**
     * Maps the internal {@link Outcome} onto the canonical
     * {@link McpAuditEvent.PolicyOutcome} that audit consumers see.
     * ALLOW/DENY/REDACT surface verbatim; NO_MATCH maps to {@code NONE}.
     */
    private static McpAuditEvent.PolicyOutcome toPolicyOutcome(Outcome o) {
        return switch (o) {
            case ALLOW    -> McpAuditEvent.PolicyOutcome.ALLOW;
            case DENY     -> McpAuditEvent.PolicyOutcome.DENY;
            case REDACT   -> McpAuditEvent.PolicyOutcome.REDACT;
            // No-rule marker.
            case NO_MATCH -> McpAuditEvent.PolicyOutcome.NONE;
        };
    }

    // ── misc helpers ──────────────────────────────────────────────────────

    private static String idOf(Policy p) {
        // Ids are stringified for the audit column and the principal-scope lookup. A null id stays
        // null.
        return (p == null || p.getId() == null) ? null : String.valueOf(p.getId());
    }

    /**
     * Never returns null, so log and error messages always carry a name.
     */
    private static String nameOf(Policy p) {
        return (p == null || p.getDisplayName() == null) ? "<unknown>" : p.getDisplayName();
    }

    /**
     * Wraps {@link PolicyEvaluator#evaluate} so an error in the evaluation stack
     * fails <b>closed</b>: the request is denied with a JSON-RPC error, treated
     * identically to an explicit {@code block} outcome.
     */
    private static PolicyEvaluationResult safeEvaluate(List<Policy> policies, JSONObject ctx,
                                                             EvaluationAlgorithmType algorithm) {
        try {
            return PolicyEvaluator.evaluate(policies, ctx, algorithm);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Policy evaluation threw — failing CLOSED (blocking the request): {}",
                e.getMessage(), e);
            // Same shape as a deny → JSON-RPC error.
            throw new McpDispatchException(-32002, "Request blocked: policy evaluation error");
        }
    }

    /**
     * Jackson {@link JsonNode} → org.json {@link JSONObject} via text round-trip.
     * Null or JSON-null nodes map to {@link JSONObject#NULL}.
     */
    private static Object toOrgJson(JsonNode node) {
        // A JSON null payload becomes JSONObject.NULL rather than being dropped from the context.
        if (node == null || node.isNull()) return JSONObject.NULL;
        try {
            // Only a root JSON object converts. Scalars and arrays throw and fall to the text
            // branch.
            return new JSONObject(JSON.writeValueAsString(node));
        } catch (Exception e) {
            // Payload not representable as a root-object JSONObject (e.g. a scalar or
            // array); fall back to the raw text — rule $args paths simply won't resolve.
            return node.toString();
        }
    }

    /**
     * org.json {@link JSONObject} → Jackson {@link JsonNode} via text round-trip.
     * Mirror of {@link #toOrgJson} — used to bring the wsmfw action's
     * response back into our Jackson pipeline.
     */
    private static JsonNode toJacksonJson(JSONObject src) {
        try {
            return JSON.readTree(src.toString());
        } catch (Exception e) {
            // Treat as "rewrite failed" by returning null. The caller falls back
            // to the original payload.
            log.warn("Failed to convert evaluated payload back to Jackson: {}", e.getMessage());
            // A null result leaves rewrittenPayload empty, and evaluateDlp then redacts from the
            // detection patterns.
            return null;
        }
    }

    /** Coalesce null strings to JSONObject.NULL. */
    private static Object nullSafe(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    /**
     * The request-origin {@link GeoLocation} recorded on the caller's MCP session
     * ({@link McpServerSession#geo}), or {@code null} when there's no session id,
     * no session, or no recorded geo.
     */
    private static GeoLocation sessionGeo(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) return null;
        // A missing session and a session without geo both give null, which callers treat as an
        // unresolved country.
        return McpSessionRegistry.get(sessionId).map(McpServerSession::geo).orElse(null);
    }
}
