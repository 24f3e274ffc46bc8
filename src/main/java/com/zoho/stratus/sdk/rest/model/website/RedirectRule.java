/*
 * Describes where a matched request is redirected: host, protocol, redirect type, and a
 * replacement for either the key prefix or the whole key. Each setter returns this, so a rule is
 * built by chaining, and NON_NULL keeps unset fields out of the JSON. The enums serialize through
 * their JsonProperty names, so RedirectType.Moved is written as "Moved" and Protocol.https as
 * "https".
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RedirectRule {
    @JsonProperty(value = "host_name")
    private String hostName;

    @JsonProperty(value = "protocol")
    private Protocol protocol;

    @JsonProperty(value = "redirect_type")
    private RedirectType redirectType;

    /**
     * Both replacement fields can be set at once, because nothing here keeps them exclusive.
     */
    @JsonProperty(value = "replace_key_prefix_with")
    private String replaceKeyPrefixWith;

    @JsonProperty(value = "replace_key_with")
    private String replaceKeyWith;

    public String getHostName() {
        return hostName;
    }

    public RedirectRule setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public RedirectRule setProtocol(Protocol protocol) {
        this.protocol = protocol;
        return this;
    }

    public RedirectType getRedirectType() {
        return redirectType;
    }

    public RedirectRule setRedirectType(RedirectType redirectType) {
        this.redirectType = redirectType;
        return this;
    }

    public String getReplaceKeyPrefixWith() {
        return replaceKeyPrefixWith;
    }

    public RedirectRule setReplaceKeyPrefixWith(String replaceKeyPrefixWith) {
        this.replaceKeyPrefixWith = replaceKeyPrefixWith;
        return this;
    }

    public String getReplaceKeyWith() {
        return replaceKeyWith;
    }

    public RedirectRule setReplaceKeyWith(String replaceKeyWith) {
        this.replaceKeyWith = replaceKeyWith;
        return this;
    }
}
