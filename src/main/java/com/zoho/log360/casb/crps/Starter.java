package com.zoho.log360.casb.crps;

import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.ata.TAPoller;
import com.zoho.log360.casb.crps.ata.TAPollerConfig;
import com.zoho.log360.casb.crps.ata.TAPollerConfigCreator;
import com.zoho.log360.casb.crps.ata.tip.TIPAgentUtil;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainFeedsUtil;
import com.zoho.log360.casb.crps.auth.ISCManager;
import com.zoho.log360.casb.crps.auth.L3CPublicKey;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemConfigCreator;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemService;
import com.zoho.log360.casb.crps.config.ProxyConfigCreator;
import com.zoho.log360.casb.crps.config.TransformerConfig;
import com.zoho.log360.casb.crps.config.TransformerConfigCreator;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.controller.ata.TAController;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.ipservice.IPServiceController;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppPoller;
import com.zoho.log360.casb.crps.filters.managedapps.ManagedAppsCache;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.logger.audit.AuditLogProps;
import com.zoho.log360.casb.crps.logger.audit.logupload.LogUploadQueue;
import com.zoho.log360.casb.crps.modifiers.response.codec.CodecUtil;
import com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor.MetaDataExtractor;
import com.zoho.log360.casb.crps.proxy.ProxyServer;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.services.Service;
import com.zoho.log360.casb.crps.transformer.client.TransformerHealth;
import com.zoho.log360.casb.crps.transformer.server.TransformerServer;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Holds services in the order they were added, starts them in that order and stops them in
 * reverse.
 */
public class Starter {

	/** The logger. */
	private static final Logger log = LoggerFactory.getLogger(Starter.class);

	/** The services. */
	private final List<Service> services = new ArrayList<>();

	private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

	/**
	 * Adds the next.
	 *
	 * @param service the service
	 * @return the starter
	 */
	public Starter addNext(Service service) {
		return addNext(service, true);
	}

	/**
	 * Adds the next.
	 *
	 * @param service   the service
	 * @param condition whether the service is added
	 * @return the starter
	 */
	public Starter addNext(Service service, boolean condition) {
		// The boolean is autoboxed and never null, so this only filters on its value. When the
		// condition is true the service is added even if it is null, so callers must pair a null
		// service with a false condition.
		Optional.ofNullable(condition).filter(c -> c).ifPresent(c -> services.add(service));
		return this;
	}

	/**
	 * Start.
	 *
	 * @return the starter
	 * @throws Exception the exception
	 */
	public Starter start() throws Exception {
		// A start() that returns false is only logged and the next service still starts. An
		// exception propagates and the remaining services are not started. Services started
		// before it are stopped in reverse order first.
		int started = 0;
		try {
			for (Service service : services) {
				boolean serviceStarted = service.start();
				SERVER.info("{} {}", service.getClass().getSimpleName(), serviceStarted ? "started" : "failed");
				started++;
			}
		} catch (Exception e) {
			for (int i = started - 1; i >= 0; i--) {
				try {
					services.get(i).stop();
				} catch (Exception s) {
					e.addSuppressed(s);
				}
			}
			throw e;
		}
		return this;
	}

	/**
	 * Stop.
	 */
	@SneakyThrows
	public void stop() {
		// Reverse order stops services that were started later first, before the ones they were
		// started after.
		for (int i = services.size() - 1; i >= 0; i--) {
			Service service = services.get(i);
			service.stop();
			SERVER.info("{} stopped", service.getClass().getSimpleName());
		}
	}

	/**
	 * On shutdown.
	 *
	 * @param runnable the runnable
	 */
	public void onShutdown(Runnable runnable) {
		// The hook runs on its own thread when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(runnable));
	}

	/**
	 * Main.
	 *
	 * @param args the arguments
	 */
	public static void main(String... args) {
		SERVER.info("Service running in {} directory", System.getProperty("user.dir"));

		try {
			// Load server props and determine role
			final ServerProps serverProps = ServerProps.props();
			// Lowercased so the role matches regardless of case. "all" enables both the proxy and
			// the transformer.
			String role = serverProps.role().toLowerCase();

			boolean proxyEnabled = role.equals("proxy") || role.equals("all");
			boolean transformerEnabled = role.equals("transformer") || role.equals("all");

			// Handle unexpected/empty role with safe default
			if (!proxyEnabled && !transformerEnabled) {
				SERVER.error("Invalid server role '{}'. Valid roles are: proxy, transformer, all. Defaulting to 'all'.", role);
				proxyEnabled = true;
				transformerEnabled = true;
			}

			SERVER.info("Server Role: {} (proxy={}, transformer={})", role, proxyEnabled, transformerEnabled);

			// These stay null for a disabled part. The matching addNext conditions keep them out
			// of the service list.
			LogUploadQueue logUploadQueue = null;
			ProxyServer proxyServer = null;
			TAPoller threatPoller = null;
			TransformerServer transformerServer = null;
			ManagedAppPoller managedAppPoller = null;
			HypermemService hypermemService = null;

			if (proxyEnabled) {
				CasbController casbController = new CasbController();
				TAController taController = new TAController();
				IPServiceController ipServiceController = new IPServiceController();

				// One-time library initialization
				init(casbController.getServicePublicKey());

				// Initialize log upload queue
				logUploadQueue = new LogUploadQueue(casbController);

				// Initialize location finder
				GeoLocator geoLocator = new GeoLocator(ipServiceController);

				// Create proxy server config
				ProxyConfigCreator proxyConfigCreator = new ProxyConfigCreator(casbController, geoLocator, logUploadQueue);

				ProxyConfig proxyConfig = proxyConfigCreator.create();

				proxyServer = new ProxyServer(proxyConfig);

				// Create threat intel feed poller config
				TAPollerConfigCreator taPollerConfigCreator = new TAPollerConfigCreator();

				TAPollerConfig pollerConfig = taPollerConfigCreator.create();

				threatPoller = new TAPoller(pollerConfig, casbController, taController);

				managedAppPoller = new ManagedAppPoller();

				JedisPoolConfig jedisPoolConfig = new HypermemConfigCreator().createPoolConfig();

				hypermemService = new HypermemService(jedisPoolConfig);

				// Validate remote transformer only when proxy is running but transformer is not
				// local
				if (!transformerEnabled) {
					// Only logs problems. Startup continues even when the remote transformer is
					// missing or down.
					validateAndVerifyRemoteTransformer(serverProps);
				}
			}
			if (transformerEnabled) {
				TransformerConfigCreator transformerConfigCreator = TransformerConfigCreator.of(ServerProps.props().transformerService());

				TransformerConfig transformerConfig = transformerConfigCreator.create();

				transformerServer = new TransformerServer(transformerConfig);
			}

			// Start only enabled services (order: managed apps, log upload queue, transformer, proxy,
			// threat poller, hypermem)
			Starter starter = new Starter()
					.addNext(managedAppPoller, proxyEnabled)
					// Start the audit log upload queue processor
					.addNext(logUploadQueue, AuditLogProps.props().isEnabled() && proxyEnabled)
					// Start the transformer server
					.addNext(transformerServer, transformerEnabled)
					// Start the proxy server
					.addNext(proxyServer, proxyEnabled)
					// Start the threat intel feed poller
					.addNext(threatPoller, TAConfigProps.props().isEnabled() && proxyEnabled)
					// Start the hypermem cache service
					.addNext(hypermemService, proxyEnabled)
					.start();

			// Load file request matcher rules for file download blocking
			if (proxyEnabled) {
				// Loaded after all services have been started.
				try {
					MetaDataExtractor.loadFileRequestMatcherRules();
				} catch (Exception e) {
					starter.stop();
					throw e;
				}
			}

			// Reached only if everything above succeeded. An exception skips the hook; services
			// already started are stopped before it propagates.
			starter.onShutdown(starter::stop);
		} catch (Exception e) {
			// The failure is logged and main returns without rethrowing.
			SERVER.error(e.toString(), e);
		}
	}

	/**
	 * Validates and verifies remote transformer configuration when running in proxy-only mode.
	 * Logs an error if the remote transformer is not configured and a warning if it is unreachable.
	 *
	 * @param serverProps The server configuration properties
	 */
	private static void validateAndVerifyRemoteTransformer(ServerProps serverProps) {
		String host = serverProps.transformerHost();
		int port = serverProps.transformerPort();

		// A blank host skips the health check entirely.
		if (host == null || host.isBlank()) {
			SERVER.error("Remote Transformer host (com.zoho.log360.server.transformer.host) is not configured. " +
					"JavaScript transformation will fail. Please configure the transformer host or set role=all to run transformer locally.");
			return;
		}

		TransformerHealth transformerHealth = new TransformerHealth(host, port, true);
		if (!transformerHealth.check()) {
			SERVER.warn("Remote Transformer server at {}:{} is not responding. " +
					"JavaScript transformation may fail until the server is available.", host, port);
		}
	}

	/**
	 * Initializes required libraries, security providers and loads managed app / response codec data.
	 */
	private static void init(L3CPublicKey l3CPublicKey) {
		try {
			// Points server.home at the working directory.
			System.setProperty("server.home", System.getProperty("user.dir"));
			// If the provider is already registered, addProvider leaves it as is.
			Security.addProvider(new BouncyCastleProvider());
			ManagedAppsCache.loadFromFile();
			CodecUtil.getSupportedEncoders();
			ISCManager.updatePublicKey(l3CPublicKey);
			TIPAgentUtil.initializeTIPAgent();
			DomainFeedsUtil.initializeOnStartup();
		} catch (Throwable t) {
			throw t;
		}
	}
}
