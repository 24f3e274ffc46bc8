/*
 * Holds a bucket's CORS rules, read from and written to the JSON field cors_rule.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.List;

public final class CORSConfiguration {

    private final List<CorsRule> corsRules;

    public CORSConfiguration(@JsonProperty("cors_rule") List<CorsRule> corsRules) {
        // The list passes Validate.paramNotNull under the label "cors rules". An empty list is not
        // rejected.
        this.corsRules = Validate.paramNotNull(corsRules, "cors rules");
    }

    @JsonGetter("cors_rule")
    public List<CorsRule> corsRules() {
        return corsRules;
    }
}
