package com.zoho.stratus.sdk.rest.model.edgecache;

/**
 * Whether the edge cache serves every region or the ones listed.
 */
public enum CachingRegionsType {
    all,
    custom
}
