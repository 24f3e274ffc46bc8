/*
 * Flattens identity, location, medium and request-time data into one JSON object for policy
 * matching. @JsonUnwrapped adds a prefix to each component's fields, so GeoLocation.ipAddr becomes
 * access_ipAddr, the key ControlPolicy treats specially. toJson writes the record with the shared
 * Jackson mapper and parses the text back into an org.json JSONObject.
 */
package com.zoho.log360.casb.crps.entities;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import org.json.JSONObject;

public record PolicyInput(@JsonUnwrapped(prefix = "identity_") SessionIdentity sessionIdentity,
                          @JsonUnwrapped(prefix = "access_") GeoLocation geoLocation,
                          @JsonUnwrapped(prefix = "medium_") AccessMedium accessMedium,
                          @JsonUnwrapped(prefix = "request_") RequestOccurrence requestOccurrence){

    public JSONObject toJson() throws JsonProcessingException {
        JacksonUtil.getMapper().valueToTree(this);
        String policyInput = JacksonUtil.getMapper().writeValueAsString(this);
        return new JSONObject(policyInput);
    }
}
