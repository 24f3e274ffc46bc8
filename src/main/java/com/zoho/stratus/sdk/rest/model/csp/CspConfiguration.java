/*
 * Wraps the list of CspRule entries that makes up a bucket's CSP configuration, mapped to the JSON
 * property cspRules. The list passes through Validate.paramNotNull when constructed.
 */
package com.zoho.stratus.sdk.rest.model.csp;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.List;

public class CspConfiguration {
    private final List<CspRule> cspRules;

    public CspConfiguration(@JsonProperty("cspRules") List<CspRule > cspRules) {
        this.cspRules = Validate.paramNotNull(cspRules, "csp rules");
    }

    @JsonGetter("cspRules")
    public List<CspRule> cspRules() {
        return cspRules;
    }
}
