/*
 * Mail settings mapped to JSON by Jackson, with a subject, destination addresses and event names,
 * set through chained setters that return the same instance; fields that are null are left out of
 * the output.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Mail {
    @JsonProperty("subject")
    private String subject;

    @JsonProperty("destinations")
    private List<String> destinations = new ArrayList<>();

    @JsonProperty("events")
    private List<String> events = new ArrayList<>();

    public Mail() {
    }

    public String getSubject() {
        return subject;
    }

    public Mail setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Returns the stored list itself, so changes made through it change this Mail.
     */
    public List<String> getDestinations() {
        return destinations;
    }

    public Mail setDestinations(List<String> destinations) {
        this.destinations = destinations;
        // null destinations are accepted and omitted from the output
        return this;
    }

    public List<String> getEvents() {
        return events;
    }

    public Mail setEvents(List<String> events) {
        this.events = events;
        return this;
    }
}
