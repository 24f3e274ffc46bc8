package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.manageengine.wsmfw.ids.policy.model.Policy;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIController;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps;
import com.zoho.log360.casb.crps.services.Service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically refreshes the gateway routing table and tool catalog from the App
 * Server. The App Server owns the per-account catalog; the gateway just caches it
 * and uses it to filter tools per caller and to find where to forward tool calls.
 */
public final class McpGatewayCatalogSync implements Service {

	private static final Logger log = LoggerFactory.getLogger(McpGatewayCatalogSync.class);

	private final SecureAIController controller;

	/** Read once at startup from {@link SecureAIControllerProps}. Used for every control-plane call. */
	private final String instanceToken;

	private final long refreshIntervalSecs;

	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> refreshTask;

	/**
	 * Coalesces on-demand refreshes. {@link #refreshNow()} runs on whatever thread receives the
	 * App Server push, so a burst of pushes must not queue up N App Server calls. Only the push
	 * that flips it false -> true submits a refresh; further pushes arriving before that refresh
	 * starts are dropped (each refresh re-fetches the full catalog). The periodic refresh is
	 * unaffected.
	 */
	private final AtomicBoolean refreshPending = new AtomicBoolean(false);

	/** Singleton handle so an App Server-driven refresh can force an immediate sync.
	 * Null until started and after {@link #stop()}. */
	private static volatile McpGatewayCatalogSync instance;

	public static McpGatewayCatalogSync instance() {
		return instance;
	}

	public McpGatewayCatalogSync(SecureAIController controller) {
		this.controller = controller;
		// Token and interval are read once here, so a rotated token or changed interval takes
		// effect only after a restart.
		this.instanceToken = SecureAIControllerProps.props().authToken();
		this.refreshIntervalSecs = SecureAIControllerProps.props().policyRefreshIntervalSecs();
	}

	@Override
	public boolean start() throws Exception {
		// The App Server enforces mTLS + token on control-plane calls, so a blank token means the
		// gateway will be rejected and serve an empty catalog/policies. Warn loudly in the logs.
		if (instanceToken == null || instanceToken.isBlank()) {
			log.warn("SecureAI gateway instance token (com.zoho.mesai.mcp.authToken) is BLANK — the App Server enforces "
					+ "mTLS + token and will reject all control-plane calls, so the gateway "
					+ "will run with an empty catalog/policies. Ensure SecureGatewayCertProvisioner "
					+ "has run, then restart the gateway (the token is read at startup).");
		}
		log.info("Loading initial MCP gateway catalog…");
		// Runs on the caller's thread before the scheduler exists and is not caught, so an
		// exception here makes start() throw without scheduling anything or publishing instance.
		syncOnce();
		// One thread serves both the periodic ticks and refreshNow(), so two syncs never run at
		// once and registry swaps happen in submission order. The thread is a daemon, so it does
		// not keep the JVM alive.
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "mcp-gateway-catalog-sync");
			t.setDaemon(true);
			return t;
		});
		// The first periodic run comes one full interval after the initial sync. A non-positive
		// interval makes scheduleAtFixedRate throw IllegalArgumentException.
		refreshTask = scheduler.scheduleAtFixedRate(
				this::refreshOnce,
				refreshIntervalSecs, refreshIntervalSecs, TimeUnit.SECONDS);
		log.info("McpGatewayCatalogSync scheduled with {}s refresh interval", refreshIntervalSecs);
		// Set last, so instance() returns null until the first sync and scheduling have succeeded.
		instance = this;
		return true;
	}

	@Override
	public void stop() {
		// Passing false lets a refresh already running finish; awaitTermination then gives it 2
		// seconds before shutdownNow interrupts it.
		if (refreshTask != null) refreshTask.cancel(false);
		if (scheduler != null) {
			scheduler.shutdown();
			try {
				if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
					scheduler.shutdownNow();
				}
			} catch (InterruptedException ie) {
				// Restore the interrupt flag for the caller, then force shutdown.
				Thread.currentThread().interrupt();
				scheduler.shutdownNow();
			}
		}
		instance = null;
		log.info("McpGatewayCatalogSync stopped");
	}

	/**
	 * Trigger a catalog + policy refresh right now, bypassing the next scheduled tick. Used when
	 * the App Server pushes a "refresh now", so live gateways pick up changed gateway rows without
	 * waiting for the periodic interval. Safe from any thread: if the service is not yet started
	 * (scheduler null) this is a no-op. The CAS coalesces a burst of pushes into one refresh.
	 */
	public void refreshNow() {
		// Read once into a local so the null check and execute() act on the same executor.
		ScheduledExecutorService exec = this.scheduler;
		if (exec == null) return;
		// Only one queued on-demand refresh: a later push before it starts is coalesced into it.
		if (refreshPending.compareAndSet(false, true)) {
			exec.execute(() -> {
				// Cleared before fetching, not after: a push arriving mid-refresh may carry
				// changes this fetch already missed, so it must be able to queue another refresh.
				refreshPending.set(false);
				log.info("On-demand MCP catalog refresh (App Server push)");
				refreshOnce();
			});
		}
	}

	/** Scheduled tick wrapper: swallow + log exceptions so one bad refresh doesn't kill the loop. */
	private void refreshOnce() {
		try {
			syncOnce();
		} catch (Exception e) {
			log.warn("Gateway/policy refresh failed; keeping previous snapshots: {}", e.getMessage());
		}
	}

	private void syncOnce() {
		List<Gateway> gateways = controller.getGatewayToolCatalog(instanceToken);
		// Gateways are swapped before policies are fetched, so readers can briefly see policy ids
		// with no cached body; McpPolicyRegistry.resolve skips those. A null catalog clears both
		// registries.
		McpGatewayRegistry.replaceAll(gateways);
		log.info("MCP gateway catalog loaded: {} gateways",
				gateways == null ? 0 : gateways.size());

		// If a policy fetch throws, the gateway snapshot is already replaced but the policy
		// snapshot keeps its previous contents.
		refreshPolicies(gateways);
	}

	/**
	 * Collect the union of access + DLP policy ids referenced by the gateway snapshot,
	 * fetch each policy body (+ its parameters + redaction) from the App Server, and swap
	 * the {@link McpPolicyRegistry} snapshot. An id with no returned body is logged and
	 * skipped, and the previous body for that id is not retained since the snapshot is
	 * fully replaced each tick.
	 */
	private void refreshPolicies(List<Gateway> gateways) {
		if (gateways == null || gateways.isEmpty()) {
			McpPolicyRegistry.replaceAll(Map.of(), Map.of(), Map.of());
			return;
		}
		// Dedupe ids across all gateways so each policy body is fetched exactly once.
		Set<String> accessIds = new LinkedHashSet<>();
		Set<String> dlpIds = new LinkedHashSet<>();
		for (Gateway gw : gateways) {
			if (gw == null) continue;
			if (gw.accessPolicies() != null) accessIds.addAll(gw.accessPolicies());
			if (gw.dlpPolicies() != null) dlpIds.addAll(gw.dlpPolicies());
		}
		log.debug("Policy refresh across {} gateway(s): {} access id(s) {}, {} dlp id(s) {}",
				gateways.size(), accessIds.size(), accessIds, dlpIds.size(), dlpIds);

		// Fetch + stage into fresh maps, then swap once (atomic from readers' perspective).
		Map<String, Policy> policiesById = new LinkedHashMap<>(accessIds.size() + dlpIds.size());
		Map<String, List<PolicyParameter>> paramsById = new LinkedHashMap<>();
		Map<String, PolicyRedaction> redactionById = new LinkedHashMap<>();

		fetchInto(policiesById, paramsById, redactionById, accessIds, controller::getAccessPolicy, "access");
		// An id already fetched as an access policy is not fetched again as DLP.
		dlpIds.removeAll(policiesById.keySet());
		fetchInto(policiesById, paramsById, redactionById, dlpIds, controller::getDlpPolicy, "dlp");

		McpPolicyRegistry.replaceAll(policiesById, paramsById, redactionById);
	}

	private void fetchInto(Map<String, Policy> policyTarget,
	                       Map<String, List<PolicyParameter>> paramTarget,
	                       Map<String, PolicyRedaction> redactTarget,
	                       Set<String> ids,
	                       BiFunction<String, String, PolicyBundle> fetch,
	                       String kind) {
		for (String id : ids) {
			// Blank ids are skipped with no fetch and no warning.
			if (id == null || id.isBlank()) continue;
			// Synchronous call per id on the sync thread; an exception propagates and aborts the
			// whole refresh before any policy map is swapped in.
			PolicyBundle bundle = fetch.apply(id, instanceToken);
			if (bundle == null || bundle.policy() == null) {
				log.warn("No {} policy body returned for id '{}'; skipping", kind, id);
				continue;
			}
			policyTarget.put(id, bundle.policy());
			// Empty parameter lists are not stored; resolveParams gives the same result for absent
			// and empty.
			if (bundle.parameters() != null && !bundle.parameters().isEmpty()) {
				paramTarget.put(id, bundle.parameters());
			}
			// With no entry, redactionFor falls back to PolicyRedaction.DEFAULT.
			if (bundle.redaction() != null) {
				redactTarget.put(id, bundle.redaction());
			}
		}
	}
}
