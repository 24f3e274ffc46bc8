/*
 * The client's operating system, browser and platform code for a request.
 */
package com.zoho.log360.casb.crps.entities;

public record AccessMedium(String os, String browser, int platform) {

}
