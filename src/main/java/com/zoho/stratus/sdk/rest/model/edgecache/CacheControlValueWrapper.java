/*
 * Jackson model wrapping a single Cache-Control header string, read from and written to the JSON
 * key "value" inside the "default" object.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

import com.fasterxml.jackson.annotation.JsonProperty;

/*
"cache_control": {
        "default": {
          "value": "public, max-age=3600"
        }
}
 */
public class CacheControlValueWrapper {
    @JsonProperty("value")
    private String cacheControlValue;

    public String getCacheControlValue() {
        return cacheControlValue;
    }

    public void setCacheControlValue(String cacheControlValue) {
        this.cacheControlValue = cacheControlValue;
    }
}
