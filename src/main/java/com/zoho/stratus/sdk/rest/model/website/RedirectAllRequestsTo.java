/*
 * Holds the target of a redirect that covers every request: a host name and a Protocol, which
 * Jackson writes as "http" or "https". Setters return this for chaining, and NON_NULL omits
 * whichever field is unset.
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RedirectAllRequestsTo {
    @JsonProperty(value = "host_name")
    private String hostName;

    @JsonProperty(value = "protocol")
    private Protocol protocol;

    public String getHostName() {
        return hostName;
    }

    public RedirectAllRequestsTo setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public RedirectAllRequestsTo setProtocol(Protocol protocol) {
        this.protocol = protocol;
        return this;
    }
}
