/*
 * Describes the match side of a website routing rule: a key prefix, a key pattern and a list of
 * HTTP error codes. Setters return this, so a condition can be built in one chain. NON_NULL leaves
 * unset fields out of the JSON, so only the fields that were set appear.
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Condition {
    @JsonProperty(value = "key_prefix_equals")
    private String keyPrefixEquals;

    @JsonProperty(value = "key_pattern")
    private String keyPattern;

    /**
     * Serialized as a JSON array of integers under this key.
     */
    @JsonProperty(value = "http_error_code_returned_equals")
    private List<Integer> httpErrorCodeReturns;

    public String getKeyPrefixEquals() {
        return keyPrefixEquals;
    }

    public Condition setKeyPrefixEquals(String keyPrefixEquals) {
        this.keyPrefixEquals = keyPrefixEquals;
        return this;
    }

    public String getKeyPattern() {
        return keyPattern;
    }

    public Condition setKeyPattern(String keyPattern) {
        this.keyPattern = keyPattern;
        return this;
    }

    public List<Integer> getHttpErrorCodeReturns() {
        return httpErrorCodeReturns;
    }

    public Condition setHttpErrorCodeReturns(List<Integer> httpErrorCodeReturns) {
        this.httpErrorCodeReturns = httpErrorCodeReturns;
        return this;
    }
}
