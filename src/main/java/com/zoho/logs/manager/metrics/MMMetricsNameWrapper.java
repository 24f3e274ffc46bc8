/*
 * Identifies one counter by five values and serves as a map or cache key. Two keys are equal only
 * when every field matches, and the hash covers the same fields. toString builds a new JSON object
 * on each call.
 */
package com.zoho.logs.manager.metrics;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.wrapper.KeyBase;

import java.util.Objects;

/**
 * Key of one MMMetrics counter: org, service, log type, type and the UTC hour. Its string form
 * is the JSON object that the stats report starts from.
 */
public class MMMetricsNameWrapper extends KeyBase {

    private final String orgId;
    private final String service;
    private final String logType;
    /**
     * The type is part of the key's identity, so counts for the same org, service, log type and
     * hour but a different type are kept apart.
     */
    private final int type;
    private final long hourStartTime;

    public MMMetricsNameWrapper(String orgId, String service, String logType, int type, long hourStartTime) {
        this.orgId = orgId;
        this.service = service;
        this.logType = logType;
        this.type = type;
        this.hourStartTime = hourStartTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MMMetricsNameWrapper)) {
            return false;
        }
        MMMetricsNameWrapper other = (MMMetricsNameWrapper) obj;
        return type == other.type && hourStartTime == other.hourStartTime && Objects.equals(orgId, other.orgId)
                && Objects.equals(service, other.service) && Objects.equals(logType, other.logType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, service, logType, type, hourStartTime);
    }

    @Override
    public String toString() {
        // The keys are org_id, service, logtype, type and time, and time holds hourStartTime
        // exactly as it was given.
        JSONObject json = new JSONObject();
        json.put("org_id", orgId);
        json.put("service", service);
        json.put("logtype", logType);
        json.put("type", type);
        json.put("time", hourStartTime);
        return json.toString();
    }
}
