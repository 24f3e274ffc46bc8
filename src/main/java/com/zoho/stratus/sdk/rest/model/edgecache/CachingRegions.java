/*
 * Jackson model for where a bucket's content is edge-cached: a region type plus an optional list
 * of EdgeRegion values. Null fields are left out of serialized JSON.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/*
"enabled": true,
    "caching_regions": {
        "type": "all",
        "regions": null
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CachingRegions {
    @JsonProperty("type")
    private CachingRegionsType type;

    /**
     * EdgeCacheConfigurationRequest's builder sets this to null when the type is all, so it is
     * then omitted.
     */
    @JsonProperty("regions")
    private List<EdgeRegion> regions;

    public CachingRegionsType getType() {
        return type;
    }

    public void setType(CachingRegionsType cachingRegionsType) {
        this.type = cachingRegionsType;
    }

    public List<EdgeRegion> getRegions() {
        return regions;
    }

    public void setRegions(List<EdgeRegion> regions) {
        this.regions = regions;
    }
}
