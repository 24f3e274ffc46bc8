/*
 * Authentication types for a webhook; each constant carries a string equal to its own name,
 * returned by getWebHookAuthType.
 */
package com.zoho.stratus.sdk.rest.model;

public enum WebhookAuthType {

    TOKEN("TOKEN"),
    ISC("ISC");

    private final String webHookAuthType;
    
    private WebhookAuthType(String webHookAuthType) {
        this.webHookAuthType = webHookAuthType;
    }

    public String getWebHookAuthType() {
        return webHookAuthType;
    }
}
