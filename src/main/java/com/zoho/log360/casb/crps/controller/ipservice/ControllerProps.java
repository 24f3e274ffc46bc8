/*
 * Binds the IP service settings (hostname, JWT secret, cache size, info endpoint path) from
 * ipservice.properties under the working directory, using the Owner library.
 */
package com.zoho.log360.casb.crps.controller.ipservice;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

@Config.Sources("file:${user.dir}/resources/properties/ipservice.properties")
public interface ControllerProps extends BaseProps {
    @Key("com.zoho.log360.ipservice.hostname")
    String hostname();

    @Key("com.zoho.log360.ipservice.jwtSecret")
    String jwtSecret();

    @Key("com.zoho.log360.ipservice.cache.size")
    int cacheSize();

    @Key("com.zoho.log360.ipservice.getIpInfo")
    String ipInfoEndpoint();

    /**
     * ConfigCache hands back the same cached instance on repeated calls, so the properties file is
     * not re-read on each call.
     */
    static ControllerProps props() {
        return ConfigCache.getOrCreate(ControllerProps.class, System.getProperties());
    }
}
