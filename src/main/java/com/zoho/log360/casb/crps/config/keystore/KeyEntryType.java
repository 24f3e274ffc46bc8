/*
 * Names the two private-key entries kept in the keystore and pairs each with its alias and
 * password.
 */
package com.zoho.log360.casb.crps.config.keystore;

import com.zoho.log360.casb.crps.saml.KeyStoreProps;

public enum KeyEntryType {

    /**
     * Both constants take the same store password, and the values are read once when the enum
     * class initialises.
     */
    SSL(KeyStoreProps.props().sslAlias(), KeyStoreProps.props().password()),
    SAML(KeyStoreProps.props().samlAlias(), KeyStoreProps.props().password());

    private final String alias;
    private final String password;

    KeyEntryType(final String alias, final String password) {
        this.alias = alias;
        this.password = password;
    }

    public String alias() {
        return alias;
    }

    public String password() {
        return password;
    }
}
