package com.zoho.log360.casb.crps.controller.responses;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * Represents the Response containing the token needed to fetch the threat feeds.
 *
 * @param accessToken The access token
 * @param ttl         Time to live
 */
public record TATokenInfo(@JsonAlias("oAuthAccessToken") String accessToken, Long ttl) {
}
