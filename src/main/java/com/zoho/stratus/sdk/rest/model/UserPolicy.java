/*
 * Read-only description of a policy with its name, guid and last-modified time, built by Jackson
 * from JSON. The time arrives as a string and is parsed into a Date using the pattern declared on
 * the constructor parameter.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class UserPolicy {
    @JsonProperty("name")
    private final String policyName;
    @JsonProperty("guid")
    private final String policyGuid;
    /**
     * The pattern reads day-month-year followed by a 12-hour clock time (hh) with an AM/PM marker
     * (a), so the marker is what tells morning from afternoon.
     */
    @JsonProperty("last_modified")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy hh:mm:ss a")
    private final Date lastModified;

    /**
     * Jackson calls this constructor with values matched by JSON name, so the argument order
     * (name, last_modified, guid) need not follow the field order.
     */
    @JsonCreator
    public UserPolicy(@JsonProperty(value = "name") String policyName,
                      @JsonProperty(value = "last_modified")
                      @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy hh:mm:ss a") Date lastModified,
                      @JsonProperty(value = "guid") String policyGuid) {
        this.policyName = policyName;
        this.lastModified = lastModified;
        this.policyGuid = policyGuid;
    }

    public String getPolicyName() {
        return policyName;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getPolicyGuid() {
        return policyGuid;
    }

    @Override
    public String toString() {
        return  "{name='" + policyName +
                "', last_modified='" + lastModified +
                "', guid=" + policyGuid +
                "}";
    }
}
