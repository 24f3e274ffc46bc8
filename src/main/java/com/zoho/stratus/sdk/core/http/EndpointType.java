/*
 * Enumerates two endpoint kinds, service and vhs, by their lowercase names.
 */
package com.zoho.stratus.sdk.core.http;

public enum EndpointType {
    service,
    vhs
}
