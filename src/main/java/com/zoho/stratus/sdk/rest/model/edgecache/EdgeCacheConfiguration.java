/*
 * Jackson model for a bucket's edge-cache settings: an on/off flag, the caching regions and the
 * cache-control header, under the JSON keys shown below. Null nested objects are omitted from
 * output. The primitive enabled flag is always written and is false unless set.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
    "enabled": true,
    "caching_regions": {
        "type": "all",
        "regions": null
    },
    "cache_control": {
        "default": {
          "value": "public, max-age=3600"
        }
      }
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EdgeCacheConfiguration {
    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("caching_regions")
    private CachingRegions cachingRegions;

    @JsonProperty("cache_control")
    private CacheControlConfiguration cacheControlConfiguration;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CachingRegions getCachingRegions() {
        return cachingRegions;
    }

    public void setCachingRegions(CachingRegions cachingRegions) {
        this.cachingRegions = cachingRegions;
    }

    public CacheControlConfiguration getCacheControlConfiguration() {
        return cacheControlConfiguration;
    }

    /**
     * EdgeCacheConfigurationRequest's builder rejects a configuration where this was never set.
     */
    public void setCacheControl(CacheControlConfiguration cacheControlConfiguration) {
        this.cacheControlConfiguration = cacheControlConfiguration;
    }
}
