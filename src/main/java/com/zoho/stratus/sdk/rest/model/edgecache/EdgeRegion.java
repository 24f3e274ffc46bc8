/*
 * Region codes that CachingRegions can list as edge caching locations.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

public enum EdgeRegion {
    US,
    EU,
    IN,
    AU,
    CN,
    JP,
    CA,
    UK,
    SA,
    UAE,

    Localzoho,

    csez
}
