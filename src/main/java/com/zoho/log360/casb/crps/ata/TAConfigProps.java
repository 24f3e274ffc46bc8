/*
 * Typed access to ata.properties through the OWNER library: each method reads the property named
 * in its @Key, and a few fall back to a @DefaultValue. props() hands out one cached instance.
 * updateProperty writes a key back to the file and evicts that instance so later lookups build a
 * new one. Starter reads isEnabled() to decide whether the threat poller is started at all.
 */
package com.zoho.log360.casb.crps.ata;

import com.zoho.log360.casb.crps.config.props.BaseProps;
import com.zoho.log360.casb.crps.config.props.PathProps;
import com.zoho.log360.casb.crps.util.PropertyManager;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * ${user.dir} is expanded from the system property, so the file is looked up under the working
 * directory the process was launched from.
 */
@Config.Sources({"file:${user.dir}/resources/properties/ata.properties"})
public interface TAConfigProps extends BaseProps {

    @Key("com.zoho.log360.ata.enabled")
    boolean isEnabled();

    @Key("com.zoho.log360.ata.polling.initialDelaySecs")
    long initialDelay();

    @Key("com.zoho.log360.ata.polling.intervalSecs")
    long pollingInterval();

    @Key("com.zoho.log360.ata.polling.shutdownDelaySecs")
    long shutdownDelay();

    @Key("com.zoho.log360.ata.webroot.feeds.mapdb")
    String mapDbPath();

    @Key("com.zoho.log360.ata.webroot.feeds.tempDir")
    String tfTempDir();

    @Key("com.zoho.log360.ata.webroot.feeds.ip.version")
    long tfIPVersion();

    @Key("com.zoho.log360.ata.webroot.feeds.ip.fullVersion")
    long tfIPFullVersion();

    @Key("com.zoho.log360.ata.webroot.feeds.domain.version")
    long tfDomainVersion();

    @Key("com.zoho.log360.ata.webroot.feeds.domain.fullVersion")
    long tfDomainFullVersion();
    
    @Key("com.zoho.log360.ata.webroot.feeds.csiDomainFile")
    @DefaultValue("./data/ata/webroot/feeds/csi_domain.json")
    String csiDomainFile();

    @Key("com.zoho.log360.ata.threatFeeds.deployment.mode")
    @DefaultValue("")
    String tafeedsDeploymentMode();

    @Key("com.zoho.log360.ata.taFeedsInfo.oauthToken")
    String tafeedsOAuthToken();

    // ConfigCache keys the instance by class, so every caller shares one object until
    // updateProperty evicts it; system properties are passed as an extra property source.
    static TAConfigProps props() {
        return ConfigCache.getOrCreate(TAConfigProps.class, System.getProperties());
    }

    // The file is written first and the cache entry removed second, so the next props() call
    // builds its instance from the updated file.
    static void updateProperty(String key, String value) throws ConfigurationException {
        PropertyManager.updatePropety(PathProps.props().ataProperties(), key, value);
        ConfigCache.remove(TAConfigProps.class);
    }
}
