package com.zoho.log360.casb.crps.saml;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

/**
 * The keystore that holds the proxy's TLS key (SSL alias) and the key that signs SAML responses
 * and cookies (SAML alias). One password opens the store and its entries.
 */
@Config.Sources("file:${user.dir}/resources/properties/keystore.properties")
public interface KeyStoreProps extends BaseProps {

    @Key("com.zoho.log360.keystore.type")
    String type();

    @Key("com.zoho.log360.keystore.path")
    String path();

    @Key("com.zoho.log360.keystore.password")
    String password();

    @Key("com.zoho.log360.keystore.sslAlias")
    String sslAlias();

    @Key("com.zoho.log360.keystore.samlAlias")
    String samlAlias();

    static KeyStoreProps props() {
        return ConfigCache.getOrCreate(KeyStoreProps.class, System.getProperties());
    }
}
