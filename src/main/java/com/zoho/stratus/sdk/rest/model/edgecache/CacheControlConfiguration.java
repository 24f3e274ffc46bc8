/*
 * Jackson model for the cache-control block of an edge-cache configuration, holding one nested
 * wrapper whose own field carries the header text.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

import com.fasterxml.jackson.annotation.JsonProperty;

/*
   {
     "default": {
       "value": "public, max-age=0, s-maxage=0"
     }
   }
 */
public class CacheControlConfiguration {
    /**
     * Maps the JSON key "default", which is a Java keyword and so cannot be the field name.
     */
    @JsonProperty("default")
    private CacheControlValueWrapper defaultCacheControlValue;

    public CacheControlValueWrapper getDefaultCacheControlValue() {
        return defaultCacheControlValue;
    }

    public void setDefaultCacheControlValue(CacheControlValueWrapper defaultCacheControlValue) {
        this.defaultCacheControlValue = defaultCacheControlValue;
    }
}
