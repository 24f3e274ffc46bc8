/*
 * Mutable webhook settings (id, url, token, events, auth type and zservice) that Jackson maps to
 * and from JSON. The setters for id, url, token and events return this so they can be chained,
 * while setType and setZService return nothing.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * With NON_NULL, fields left unset, such as id or zservice, are left out of the JSON, while events
 * and type start non-null and are written unless set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebHook {

	@JsonProperty("id")
	private String id;

    @JsonProperty("url")
    private String url;

    @JsonProperty("token")
    private String token;

    /**
     * Starts as an empty list, and setEvents replaces it with the caller's list itself rather than
     * a copy.
     */
    @JsonProperty("events")
    private List<String> events = new ArrayList<>();

    /**
     * Defaults to TOKEN when no type is set or read.
     */
    @JsonProperty("type")
    private WebhookAuthType type = WebhookAuthType.TOKEN;

    @JsonProperty("zservice")
    private String zservice;
  
    public String getId() {
		return id;
	}
    
	public WebHook setId(String id) {
		this.id = id;
		return this;
	}

    public String getUrl() {
        return url;
    }

    public WebHook setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getToken() {
        return token;
    }

    public WebHook setToken(String token) {
        this.token = token;
        return this;
    }

    public List<String> getEvents() {
        return events;
    }

    public WebHook setEvents(List<String> events) {
        this.events = events;
        return this;
    }

	public WebhookAuthType getType() {
		return type;
	}

	public void setType(WebhookAuthType type) {
		this.type = type;
	}

	public String getZService() {
		return zservice;
	}

	public void setZService(String zService) {
		this.zservice = zService;
	}
}
