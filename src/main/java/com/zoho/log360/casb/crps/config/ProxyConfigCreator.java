/*
 * Assembles the proxy's runtime configuration from server and proxy properties, a newly created
 * key store, and strategies that depend on the node's role. create() builds the key store first
 * and, outside the MCP role, derives both cookie serializers from its SAML entry. It then passes
 * both serializers into the request strategies and the org serializer into the response
 * strategies. In the MCP role the serializers stay null and both strategy sets are built from
 * empty filter, modifier and inspector lists. The three constructor-supplied collaborators are
 * used only by the request-strategy builders.
 */
package com.zoho.log360.casb.crps.config;

import com.zoho.log360.casb.crps.auth.DefaultJweManager;
import com.zoho.log360.casb.crps.auth.DefaultJwtManager;
import com.zoho.log360.casb.crps.auth.JweManager;
import com.zoho.log360.casb.crps.auth.JwtManager;
import com.zoho.log360.casb.crps.config.keystore.KeyEntryType;
import com.zoho.log360.casb.crps.config.keystore.KeyStoreManager;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.config.role.RoleHandler;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.filters.request.RequestFiltersCreator;
import com.zoho.log360.casb.crps.filters.response.ResponseFiltersCreator;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.inspectors.Inspectors;
import com.zoho.log360.casb.crps.inspectors.response.ResponseInspectorCreator;
import com.zoho.log360.casb.crps.logger.audit.DefaultAuditLogger;
import com.zoho.log360.casb.crps.logger.audit.logupload.LogUploadQueue;
import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.modifiers.request.RequestModifiersCreator;
import com.zoho.log360.casb.crps.modifiers.response.ResponseModifiersCreator;
import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.apphandlers.AppHandler;
import com.zoho.log360.casb.crps.proxy.apphandlers.DropboxHandler;
import com.zoho.log360.casb.crps.proxy.apphandlers.M365Handler;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.config.ThreadCounts;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.RequestStrategies;
import com.zoho.log360.casb.crps.proxy.strategies.ResponseStrategies;
import com.zoho.log360.casb.crps.routes.Router;
import com.zoho.log360.casb.crps.routes.RouterCreator;
import com.zoho.log360.casb.crps.ssl.ProxySslManager;
import com.zoho.log360.casb.crps.strategies.request.RequestStrategiesCreator;
import com.zoho.log360.casb.crps.strategies.response.ResponseStrategiesCreator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfigCreator {

    private static final Logger log = LoggerFactory.getLogger(ProxyConfigCreator.class);

    private static final ServerProps SERVER_PROPS = ServerProps.props();
    private static final ProxyProps PROXY_PROPS = ProxyProps.props();
    /**
     * Resolved once, when the class loads: nimbus mode selects the nimbus domain, otherwise the
     * proxy domain. Both cookie serializers receive this value.
     */
    private static final String SERVER_DOMAIN = SERVER_PROPS.nimbusMode() ?
            SERVER_PROPS.nimbusDomain() : SERVER_PROPS.proxyDomain();
    /**
     * Read once, when the class loads, and used to scale the child thread count: with 8 processors
     * and a multiplier of 2, create() requests 16 child threads.
     */
    private static final int NUM_PROCESSORS = Runtime.getRuntime().availableProcessors();

    /**
     * Used only by the CASB request strategies; the MCP path passes null to
     * RequestStrategiesCreator instead.
     */
    private final CasbController casbController;
    private final GeoLocator geoLocator;
    /**
     * Feeds the audit logger that both request-strategy variants build.
     */
    private final LogUploadQueue logUploadQueue;

    public ProxyConfig create() throws GeneralSecurityException, IOException {
        // The same key store instance backs both the key-entry lookups below and the SSL manager,
        // so the TLS setup and the cookie keys come from one store.
        KeyStore keystore = KeyStoreManager.create();
        KeyStoreManager keyStoreManager = new KeyStoreManager(keystore);

        // These remain null in the MCP role, and the role-specific strategy builders receive them
        // as null.
        GlobalCookieSerializer globalCookieSerializer = null;
        OrgCookieSerializer orgCookieSerializer = null;

        // The same role check is repeated in createRequestStrategies and createResponseStrategies.
        // The CASB builders there rely on this branch having produced non-null serializers.
        if (!RoleHandler.isMCPRole()) {
            // Both serializers are built from the SAML key-store entry, the one SessionPolicyEnforcer verifies with.
            globalCookieSerializer = createGlobalCookieSerializer(keyStoreManager.entry(KeyEntryType.SAML));
            orgCookieSerializer = createOrgCookieSerializer(keyStoreManager.entry(KeyEntryType.SAML));
        }

        // The thread counts pair the configured parent thread count with a child count scaled by
        // processor count. The SSL manager is bound to the HTTPS port and the shared key store.
        return DefaultProxyConfig.builder()
                .httpPort(SERVER_PROPS.httpPort())
                .httpsPort(SERVER_PROPS.httpsPort())
                .listenMode(SERVER_PROPS.listenMode())
                .backendPort(SERVER_PROPS.backendPort())
                .threadCounts(new ThreadCounts(PROXY_PROPS.numParentThreads(),
                        NUM_PROCESSORS * PROXY_PROPS.childThreadsMultiplier()))
                .sslManager(ProxySslManager.create(SERVER_PROPS.httpsPort(), keystore))
                .requestStrategies(createRequestStrategies(globalCookieSerializer, orgCookieSerializer))
                .responseStrategies(createResponseStrategies(orgCookieSerializer))
                .appHandlers(createAppHandlers())
                .build();
    }

    /**
     * Wraps the SAML private key entry in a JWT manager and binds it to the resolved server
     * domain. NoSuchAlgorithmException propagates from JwtManager.create.
     */
    private GlobalCookieSerializer createGlobalCookieSerializer(KeyStore.PrivateKeyEntry samlKeyEntry) throws NoSuchAlgorithmException {
        DefaultJwtManager jwtManager = JwtManager.create(samlKeyEntry);
        return new GlobalCookieSerializer(jwtManager, SERVER_DOMAIN);
    }

    /**
     * Same as the global serializer, but through a JWE manager built from the same SAML key entry.
     */
    private OrgCookieSerializer createOrgCookieSerializer(KeyStore.PrivateKeyEntry samlKeyEntry) throws NoSuchAlgorithmException {
        DefaultJweManager jweManager = JweManager.create(samlKeyEntry);
        return new OrgCookieSerializer(jweManager, SERVER_DOMAIN);
    }

    /**
     * Chooses the builder by role; the serializers passed in are null when the role is MCP.
     */
    private RequestStrategies createRequestStrategies(GlobalCookieSerializer globalCookieSerializer,
                                                      OrgCookieSerializer orgCookieSerializer) throws GeneralSecurityException {
        return RoleHandler.isMCPRole() ? createMcpRequestStrategies(globalCookieSerializer, orgCookieSerializer) :
                createCasbRequestStrategies(globalCookieSerializer, orgCookieSerializer);
    }

    /**
     * Builds the full request pipeline: an audit logger over the upload queue, a router wired with
     * the controller, geolocator and both serializers, and filters and modifiers from their
     * creators. RequestStrategiesCreator then combines all of these.
     */
    private RequestStrategies createCasbRequestStrategies(GlobalCookieSerializer globalCookieSerializer,
                                                          OrgCookieSerializer orgCookieSerializer) throws GeneralSecurityException {
        DefaultAuditLogger auditLogger = new DefaultAuditLogger(logUploadQueue);
        Router routers = new RouterCreator(casbController, geoLocator, globalCookieSerializer, orgCookieSerializer).create();
        Filters<ProxyRequest, FullProxyRequest> filters = new RequestFiltersCreator().create();
        Modifiers<ProxyRequest, FullProxyRequest> modifiers = new RequestModifiersCreator().create();
        return new RequestStrategiesCreator(routers, filters, modifiers, auditLogger, globalCookieSerializer,
                orgCookieSerializer, geoLocator, casbController).create();
    }

    /**
     * Minimal pipeline: a router from the no-argument RouterCreator, empty filters and modifiers,
     * and a null controller. The audit logger and geolocator are still supplied.
     */
    private RequestStrategies createMcpRequestStrategies(GlobalCookieSerializer globalCookieSerializer,
                                                         OrgCookieSerializer orgCookieSerializer) {
        DefaultAuditLogger auditLogger = new DefaultAuditLogger(logUploadQueue);
        Router routers = new RouterCreator().create();
        // Each Filters or Modifiers instance takes two lists; passing List.of() for both leaves no
        // stage to apply.
        Filters<ProxyRequest, FullProxyRequest> filters = new Filters<>(List.of(), List.of());
        Modifiers<ProxyRequest, FullProxyRequest> modifiers = new Modifiers<>(List.of(), List.of());
        return new RequestStrategiesCreator(routers, filters, modifiers, auditLogger, globalCookieSerializer,
                orgCookieSerializer, geoLocator, null).create();
    }

    /**
     * Static because it depends on no instance field; only the org serializer reaches the response
     * side.
     */
    private static ResponseStrategies createResponseStrategies(OrgCookieSerializer orgCookieSerializer) throws IOException {
        return RoleHandler.isMCPRole() ? createMcpResponseStrategies() : createCasbResponseStrategies(orgCookieSerializer);
    }

    /**
     * The response filters are the only response stage given the org serializer. IOException may
     * come from any of the three creators.
     */
    private static ResponseStrategies createCasbResponseStrategies(OrgCookieSerializer orgCookieSerializer) throws IOException {
        Filters<ProxyResponse, FullProxyResponse> filters = new ResponseFiltersCreator(orgCookieSerializer).create();
        Modifiers<ProxyResponse, FullProxyResponse> modifiers = new ResponseModifiersCreator().create();
        Inspectors<ProxyResponse, FullProxyResponse> inspectors = new ResponseInspectorCreator().create();
        return new ResponseStrategiesCreator(filters, modifiers, inspectors).create();
    }

    /**
     * Mirrors the MCP request path: every filter, modifier and inspector list is empty, so
     * responses pass through no stages.
     */
    private static ResponseStrategies createMcpResponseStrategies() {
        Filters<ProxyResponse, FullProxyResponse> filters = new Filters<>(List.of(), List.of());
        Modifiers<ProxyResponse, FullProxyResponse> modifiers = new Modifiers<>(List.of(), List.of());
        Inspectors<ProxyResponse, FullProxyResponse> inspectors = new Inspectors<>(List.of());
        return new ResponseStrategiesCreator(filters, modifiers, inspectors).create();
    }

    /**
     * Returns a new mutable list on each call, holding the M365 handler first and the Dropbox
     * handler second, in insertion order.
     */
    private static List<AppHandler> createAppHandlers() {
        M365Handler m365Handler = new M365Handler();
        DropboxHandler dropboxHandler = new DropboxHandler();

        var appHandlers = new ArrayList<AppHandler>();
        appHandlers.add(m365Handler);
        appHandlers.add(dropboxHandler);

        return appHandlers;
    }

    /**
     * Stores the collaborators as given, with no null checks; createMcpRequestStrategies ignores
     * the controller.
     */
    public ProxyConfigCreator(CasbController casbController, GeoLocator geoLocator, LogUploadQueue logUploadQueue) {
        this.casbController = casbController;
        this.geoLocator = geoLocator;
        this.logUploadQueue = logUploadQueue;
    }
}
