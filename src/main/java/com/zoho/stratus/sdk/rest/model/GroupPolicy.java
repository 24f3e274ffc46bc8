/*
 * Maps one policy entry from JSON: the policy name, its id, and a last-modified time. Jackson
 * parses the time from a day-month-year string with a 12-hour clock and an AM/PM marker.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class GroupPolicy {

    private final String policyName;
    private final String policyGuid;
    private final Date lastModified;

    /**
     * The parameter order (name, date, guid) differs from the field order, so positional callers
     * must follow this signature. The `hh` and `a` in the pattern mean hours 01 to 12 plus an
     * AM/PM marker.
     */
    public GroupPolicy(@JsonProperty("name") String policyName,
                 @JsonProperty("last_modified") @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy hh:mm:ss a") Date lastModified,
                 @JsonProperty("guid") String policyGuid) {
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
        return "{" +
                "name='" + policyName + '\'' +
                ", last_modified='" + lastModified + '\'' +
                ", guid=" + policyGuid +
                '}';
    }
}
