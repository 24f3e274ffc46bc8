/*
 * Exposes MCP gateway settings that the OWNER library reads from mcp.properties, and builds full
 * control-plane URLs from them. props() hands back the instance ConfigCache keeps for this
 * interface, so every caller shares one config object. The MCPEndpoint constants join
 * AppServerControlEndpoint.baseUrl() with each configured path while the enum class initialises,
 * so the resulting URLs are fixed from then on.
 */
package com.zoho.log360.casb.crps.controller.mcp;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

/**
 * ${user.dir} is expanded from the system property, so the file is found relative to the JVM's
 * working directory.
 */
@Config.Sources("file:${user.dir}/resources/properties/mcp.properties")
public interface SecureAIControllerProps extends BaseProps {

    @Key("com.zoho.mesai.mcp.cp.hostname")
    String cphostname();

    @Key("com.zoho.mesai.mcp.appserver.serverXmlPath")
    String serverXmlPath();

    @Key("com.zoho.mesai.mcp.endpoint.accessPolicy")
    String accessPolicyEndpoint();

    @Key("com.zoho.mesai.mcp.endpoint.dlpPolicy")
    String dlpPolicyEndpoint();

    @Key("com.zoho.mesai.mcp.endpoint.gatewayToolCatalog")
    String gatewayToolCatalogEndpoint();

    @Key("com.zoho.mesai.mcp.endpoint.userToken")
    String userTokenEndpoint();

    @Key("com.zoho.mesai.mcp.endpoint.auditLogUpload")
    String auditLogUploadEndpoint();

    @Key("com.zoho.mesai.mcp.appserver.loginBaseUrl")
    String appServerLoginBaseUrl();

    /**
     * Lifetime of a cached user token, in seconds.
     */
    @Key("com.zoho.mesai.mcp.userToken.cacheTtlSecs")
    long userTokenCacheTtlSecs();

    @Key("com.zoho.mesai.mcp.authToken")
    String authToken();

    /** The host (and port) clients reach the gateway at; localhost when the key is absent. */
    @Key("com.zoho.mesai.mcp.publicHost")
    @DefaultValue("localhost")
    String publicHost();

    // MCP audit
    @Key("com.zoho.mesai.mcp.audit.maxBytesPerBatch")
    int auditMaxBytesPerBatch();
    /**
     * The batch limits and flush interval below set how audit logs are grouped before upload.
     */
    @Key("com.zoho.mesai.mcp.audit.maxLogsPerBatch")
    int auditMaxLogsPerBatch();
    @Key("com.zoho.mesai.mcp.audit.flushIntervalSecs")
    long auditFlushIntervalSecs();
    @Key("com.zoho.mesai.mcp.audit.maxPendingBatches")
    int auditMaxPendingBatches();
    @Key("com.zoho.mesai.mcp.audit.numUploaders")
    int auditNumUploaders();
    @Key("com.zoho.mesai.mcp.audit.maxRequestBodyBytes")
    int auditMaxRequestBodyBytes();
    @Key("com.zoho.mesai.mcp.audit.maxResponseBodyBytes")
    int auditMaxResponseBodyBytes();
    @Key("com.zoho.mesai.mcp.audit.retainRawOnRedact")
    boolean auditRetainRawOnRedact();
    /**
     * These two flags store request arguments and response content unless the key is explicitly
     * set to false.
     */
    @Key("com.zoho.mesai.mcp.audit.storeRequestArgs")
    @DefaultValue("true")
    boolean auditStoreRequestArgs();
    @Key("com.zoho.mesai.mcp.audit.storeResponseContent")
    @DefaultValue("true")
    boolean auditStoreResponseContent();

    // MCP policy engine
    @Key("com.zoho.mesai.mcp.policy.refreshIntervalSecs")
    long policyRefreshIntervalSecs();

    /**
     * The cache is keyed on this interface; system properties are passed on the first call, when
     * the instance is built.
     */
    static SecureAIControllerProps props() {
        return ConfigCache.getOrCreate(SecureAIControllerProps.class, System.getProperties());
    }

    enum MCPEndpoint {
        /**
         * No separator is inserted, so base URL and path must already fit together, e.g. a path
         * starting with "/" after a base without a trailing slash.
         */
        MCP_ACCESS_POLICY(AppServerControlEndpoint.baseUrl() + props().accessPolicyEndpoint()),
        MCP_DLP_POLICY(AppServerControlEndpoint.baseUrl() + props().dlpPolicyEndpoint()),
        MCP_GATEWAY_TOOL_CATALOG(AppServerControlEndpoint.baseUrl() + props().gatewayToolCatalogEndpoint()),
        MCP_USER_TOKEN(AppServerControlEndpoint.baseUrl() + props().userTokenEndpoint()),
        MCP_AUDIT_LOG_UPLOAD(AppServerControlEndpoint.baseUrl() + props().auditLogUploadEndpoint());
        private final String url;

        MCPEndpoint(final String url) {
            this.url = url;
        }

        public String url() {
            return url;
        }
    }

}
