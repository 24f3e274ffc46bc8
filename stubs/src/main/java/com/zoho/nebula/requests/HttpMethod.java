/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

public enum HttpMethod {
    GET, HEAD, POST, PUT, DELETE, PATCH, OPTIONS
}
