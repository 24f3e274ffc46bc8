/*
 * Gives a typed view of l3c.properties through OWNER. props returns one instance cached per class,
 * with system properties passed as imports. updateProperty writes a key into the file that
 * PathProps names, then evicts the cache so the next props call reloads.
 */
package com.zoho.log360.casb.crps.config.props;

import com.zoho.log360.casb.crps.util.PropertyManager;

import java.io.IOException;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;
import org.apache.commons.configuration2.ex.ConfigurationException;

@Config.Sources("file:${user.dir}/resources/properties/l3c.properties")
public interface L3CProps extends BaseProps {

    @Key("com.zoho.log360.l3c.serviceName")
    String serviceName();

    @Key("com.zoho.log360.l3c.privateKey")
    String privateKey();

    @Key("com.zoho.log360.l3c.publicKey")
    String publicKey();

    /**
     * Has no default, so it returns null when the key is absent.
     */
    @Key("com.zoho.log360.l3c.iscKey.expiryTimeInSec")
    Long iscExpiryTime();

    static L3CProps props() {
        return ConfigCache.getOrCreate(L3CProps.class, System.getProperties());
    }

    static void updateProperty(String key, String value) throws ConfigurationException, IOException {
        PropertyManager.updatePropety(PathProps.props().l3cProperties(), key, value);
        ConfigCache.remove(L3CProps.class);
    }
}
