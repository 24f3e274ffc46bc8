/*
 * Names the object key of a website index page. NON_NULL omits the key from the JSON when it is
 * unset, and setKey returns this for chaining.
 */
package com.zoho.stratus.sdk.rest.model.website;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IndexPage {
    @JsonProperty(value = "key")
    private String key;

    public String getKey() {
        return key;
    }

    public IndexPage setKey(String key) {
        this.key = key;
        return this;
    }
}
