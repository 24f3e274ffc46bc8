/*
 * Carries a service name and its public key, and also accepts the upper-case JSON field names when
 * deserialized.
 */
package com.zoho.log360.casb.crps.auth;

import com.fasterxml.jackson.annotation.JsonAlias;

public record L3CPublicKey(@JsonAlias("SERVICE_NAME") String serviceName,
                           @JsonAlias("PUBLIC_KEY") String publicKey) {

}
