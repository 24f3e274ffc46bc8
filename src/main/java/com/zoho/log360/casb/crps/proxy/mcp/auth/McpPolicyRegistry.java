package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.manageengine.wsmfw.ids.policy.model.Policy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory, atomically-swappable map of {@code policy.id → Policy}, plus each policy's
 * parameters and response-redaction config.
 *
 * <p>Kept separate from {@link McpGatewayRegistry}: a policy can be referenced by several
 * gateways, so its body lives once here and the gateway snapshot only carries the IDs.
 */
public final class McpPolicyRegistry {

	private static final Logger log = LoggerFactory.getLogger(McpPolicyRegistry.class);

	private static final AtomicReference<Map<String, Policy>> BY_ID =
			new AtomicReference<>(Collections.emptyMap());

	private static final AtomicReference<Map<String, List<PolicyParameter>>> PARAMS_BY_ID =
			new AtomicReference<>(Collections.emptyMap());
	private static final AtomicReference<Map<String, PolicyRedaction>> REDACTION_BY_ID =
			new AtomicReference<>(Collections.emptyMap());

	private McpPolicyRegistry() {}

	/**
	 * Atomically commit a freshly-fetched snapshot, including each policy's parameters and
	 * its response-redaction config.
	 */
	public static void replaceAll(Map<String, Policy> policiesById,
	                              Map<String, List<PolicyParameter>> paramsById,
	                              Map<String, PolicyRedaction> redactionById) {
		if (policiesById == null) {
			BY_ID.set(Collections.emptyMap());
			PARAMS_BY_ID.set(Collections.emptyMap());
			REDACTION_BY_ID.set(Collections.emptyMap());
			log.warn("McpPolicyRegistry replaced with empty snapshot (null input)");
			return;
		}
		// fetchInto never stages null ids or values, which Map.copyOf would reject with
		// NullPointerException. The three maps are set one after another, not in a single swap.
		BY_ID.set(Map.copyOf(policiesById));
		// A null params or redaction map empties only that map; bodies are still replaced.
		PARAMS_BY_ID.set(paramsById == null ? Collections.emptyMap() : Map.copyOf(paramsById));
		REDACTION_BY_ID.set(redactionById == null ? Collections.emptyMap() : Map.copyOf(redactionById));
		log.info("McpPolicyRegistry snapshot replaced: {} policies", policiesById.size());
	}

	public static Optional<Policy> get(String policyId) {
		if (policyId == null) return Optional.empty();
		return Optional.ofNullable(BY_ID.get().get(policyId));
	}

	/**
	 * Resolve the policy bodies for a list of ids, preserving the caller's order. Ids with
	 * no cached body are logged and skipped.
	 */
	public static List<Policy> resolve(List<String> policyIds) {
		if (policyIds == null || policyIds.isEmpty()) return List.of();
		// Read once so the whole list resolves against one snapshot even if a refresh swaps
		// mid-loop. Output follows input order, and duplicate ids yield duplicate entries.
		Map<String, Policy> snapshot = BY_ID.get();
		ArrayList<Policy> resolved = new ArrayList<>(policyIds.size());
		for (String id : policyIds) {
			Policy policy = snapshot.get(id);
			if (policy == null) {
				// No cached body: the fetch failed or it was removed upstream.
				log.warn("No cached policy body for id '{}'; skipping in evaluation", id);
				continue;
			}
			resolved.add(policy);
		}
		return resolved;
	}

	/**
	 * Parameters for the given (already-resolved) policies, in policy-then-param order, so
	 * callers can hydrate {@code ${name}} placeholders before evaluation.
	 */
	public static List<PolicyParameter> resolveParams(List<Policy> policies) {
		if (policies == null || policies.isEmpty()) return List.of();
		Map<String, List<PolicyParameter>> snapshot = PARAMS_BY_ID.get();
		ArrayList<PolicyParameter> out = new ArrayList<>();
		for (Policy p : policies) {
			if (p == null || p.getId() == null) continue;
			// Keys are string ids, so an id is matched by its string form: 42 looks up "42".
			List<PolicyParameter> params = snapshot.get(String.valueOf(p.getId()));
			if (params != null) out.addAll(params);
		}
		return out;
	}

	/** Response-redaction config for one (already-resolved) policy, defaulting to {@link PolicyRedaction#DEFAULT}. */
	public static PolicyRedaction redactionFor(Policy policy) {
		if (policy == null || policy.getId() == null) return PolicyRedaction.DEFAULT;
		// A policy with no redaction entry, including one absent from the registry, gets DEFAULT.
		return REDACTION_BY_ID.get().getOrDefault(String.valueOf(policy.getId()), PolicyRedaction.DEFAULT);
	}

	/** Snapshot size. */
	public static int size() {
		// Counts bodies only, not parameter or redaction entries.
		return BY_ID.get().size();
	}
}
