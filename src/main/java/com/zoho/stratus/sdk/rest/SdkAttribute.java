/*
 * Defines the typed attribute key, labelled "Credential", under which a Credential value is
 * stored.
 */
package com.zoho.stratus.sdk.rest;

import com.zoho.stratus.sdk.rest.oauth2.Credential;
import com.zoho.stratus.sdk.utils.Attribute;

public final class SdkAttribute {
    public static final Attribute<Credential> CREDENTIAL = new Attribute<>("Credential");


}
