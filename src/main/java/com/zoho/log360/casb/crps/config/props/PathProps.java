/*
 * Gives a typed view of paths.properties, which holds file locations such as script modules,
 * assets, policies and the properties files. One of these is the file that L3CProps.updateProperty
 * rewrites.
 */
package com.zoho.log360.casb.crps.config.props;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

@Config.Sources("file:${user.dir}/resources/properties/paths.properties")
public interface PathProps extends BaseProps {
    
    @Key("com.zoho.log360.paths.jsMod")
    String jsMod();
    
    @Key("com.zoho.log360.paths.swcWasmInit")
    String swcWasmInit();

    @Key("com.zoho.log360.paths.nodeServer")
    String nodeServer();

    @Key("com.zoho.log360.paths.whitelistedDomainsSrc")
    String whitelistDomainsSrc();

    @Key("com.zoho.log360.paths.whitelistedDomains")
    String whitelistDomains();

    @Key("com.zoho.log360.paths.assets")
    String assetsPath();

    @Key("com.zoho.log360.paths.serviceWorker")
    String serviceWorker();

    @Key("com.zoho.log360.server.policyPath")
    String policyPath();

    @Key("com.zoho.log360.server.ataProps")
    String ataProperties();

    @Key("com.zoho.log360.server.l3cProps")
    String l3cProperties();

    @Key("com.zoho.log360.paths.managedAppsConfig")
    String managedAppsConfig();

    /**
     * This is the only key here with a default, so it returns an empty string when unset while the
     * other String keys return null.
     */
    @Key("com.zoho.log360.paths.rustServer")
    @DefaultValue("")
    String rustServer();

    /**
     * ConfigCache keeps one instance per class, with system properties passed as imported
     * properties.
     */
    static PathProps props() {
        return ConfigCache.getOrCreate(PathProps.class, System.getProperties()); }
}
